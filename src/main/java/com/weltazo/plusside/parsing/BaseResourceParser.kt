/*
 * Converts JSON objects to resources and back, with subclasses supplying construction and the
 * field mapping. parseResource creates an instance, stores the source JSONObject on it, then
 * extracts the common properties and after them the resource-specific ones. Writing reverses this:
 * writeResourcePropertiesToJson puts fields into that same stored JSONObject. marshalResource
 * returns that object and writeAsJsonToOutputStream streams it as UTF-8. Because the stored object
 * is reused, keys that a subclass does not write keep their parsed values.
 */
package com.weltazo.plusside.parsing

import com.google.common.base.Splitter
import com.google.common.io.ByteStreams
import com.google.common.io.CharStreams
import com.weltazo.plusside.domain.BaseResource
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.HashMap
import org.json.JSONObject
import org.threeten.bp.OffsetDateTime
import kotlin.text.Charsets

abstract class BaseResourceParser<R : BaseResource> {

    /**
     * Parsing an empty object gives every property its missing-key value and still attaches a
     * JSONObject for later writes.
     */
    fun prototypeInstance(): R = parseResource(JSONObject())

    @Throws(IOException::class)
    fun parseEntity(inputStream: InputStream?): R =
        parseResource(JSONObject(CharStreams.toString(InputStreamReader(inputStream, Charsets.UTF_8))))

    @Throws(IOException::class)
    fun writeAsJsonToOutputStream(resource: R, os: OutputStream) {

        writeResourcePropertiesToJson(resource)

        // The output stream is written but not closed here.
        val bais = ByteArrayInputStream(resource.json.toString().toByteArray(Charsets.UTF_8))
        ByteStreams.copy(bais, os)
    }

    /**
     * Writes the resource's properties into its JSON and returns that JSON.
     */
    fun marshalResource(resource: R): JSONObject {
        writeResourcePropertiesToJson(resource)
        // Resources not built by parseResource may have no json, and then the !! throws
        // NullPointerException.
        return resource.json!!
    }

    abstract fun writeResourcePropertiesToJson(resource: R)

    abstract fun extractResourceProperties(resource: R, json: JSONObject)

    open fun extractCommonProperties(resource: R, json: JSONObject) {
// Common Links (if passed)
        val resourceLinks = json.optJSONObject("_links")
        if (resourceLinks != null) {
            extractLinks(resource, resourceLinks)
        }
    }

    /**
     * Each "_links" entry must be an object with an "href" string, or JSONException is thrown; the
     * result replaces resource.links. Example: {"self":{"href":"/a/1?x={x}"}} gives self to
     * "/a/1".
     */
    fun extractLinks(resource: R, resourceLinks: JSONObject) {

        val links = HashMap<String, String>()

        val iter = resourceLinks.keys()
        while (iter.hasNext()) {
            val name = iter.next()
            val jsonLink = resourceLinks.getJSONObject(name)
            links[name] = stripQueryParams(jsonLink.getString("href"))
        }

        resource.links = links
    }

    /**
     * Use to parse out the templated URL links for linked resources
     */
    fun stripQueryParams(link: String): String {

        // Keeps the text before the first "?"; a link without "?" comes back whole, and an empty
        // link gives an empty string.
        val splitter = Splitter.on("?")
        val iter = splitter.split(link)
        return iter.iterator().next()
    }

    // The following getters return null when the property is JSON null or missing.

    protected fun getInt(name: String, json: JSONObject): Int? {
        // isNull is true for a missing key and for JSON null; a present value of the wrong type
        // falls back to the opt default (0, NaN, false).
        return if (json.isNull(name)) null else json.optInt(name)

    }

    protected fun getLong(name: String, json: JSONObject): Long? {
        return if (json.isNull(name)) null else json.optLong(name)
    }

    protected fun getDouble(name: String, json: JSONObject): Double? {
        return if (json.isNull(name)) null else json.optDouble(name)
    }

    protected fun getBoolean(name: String, json: JSONObject): Boolean? {
        return if (json.isNull(name)) null else json.optBoolean(name)
    }

    protected fun getString(name: String, json: JSONObject): String? {
        return if (json.isNull(name)) null else json.optString(name)
    }

    protected fun getOffsetDateTime(name: String, json: JSONObject): OffsetDateTime? {
        return if (json.isNull(name)) {
            null
        } else {
            val dateTimeStr = json.optString(name)
            // Text not in ISO offset date-time form makes parse throw.
            OffsetDateTime.parse(dateTimeStr)
        }
    }

    protected fun writeBoolean(value: Boolean): String = if (value) "true" else "false"

    abstract fun constructResource(): R

    /**
     * Common properties are extracted first, so a subclass's extractResourceProperties can
     * overwrite them.
     */
    fun parseResource(json: JSONObject): R {

        val resource = constructResource()
        resource.json = json

        extractCommonProperties(resource, json)
        extractResourceProperties(resource, json)

        return resource
    }


}
