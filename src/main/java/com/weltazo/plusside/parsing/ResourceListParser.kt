/*
 * Handles a JSON object that wraps a "list" array by handing each element to a per-item parser.
 * Reading runs the item parser's construct and extract steps on every element. Writing lets each
 * item refresh its own JSON, then wraps the items in a new object.
 */
package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.BaseResource
import com.weltazo.plusside.domain.ResourceList
import org.json.JSONArray
import org.json.JSONObject

class ResourceListParser<R : BaseResource>(
    val resourceParser: BaseResourceParser<R>
) : BaseResourceParser<ResourceList<R>>() {

    override fun constructResource() = ResourceList<R>()

    override fun extractResourceProperties(resourceList: ResourceList<R>, json: JSONObject) {
        val resources = ArrayList<R>()
        // getJSONArray throws JSONException when "list" is absent or is not an array.
        val jsonArr = json.getJSONArray("list")
        for (i in 0..(jsonArr.length() - 1)) {
            val jsonObject = jsonArr.getJSONObject(i)
            val resource = resourceParser.constructResource()
            // Each item keeps its source object, so the item parser's later writes update that
            // object in place.
            resource.json = jsonObject
            resourceParser.extractCommonProperties(resource, jsonObject)
            resourceParser.extractResourceProperties(resource, jsonObject)
            resources.add(resource)
        }
        resourceList.resources = resources
    }

    override fun writeResourcePropertiesToJson(resourceList: ResourceList<R>) {
        val jsonArr = JSONArray()
        for (resource in resourceList.resources) {
            resourceParser.writeResourcePropertiesToJson(resource)
            jsonArr.put(resource.json)
        }
        // Any other keys held by the list's previous JSON are dropped.
        resourceList.json = JSONObject(hashMapOf("list" to jsonArr))
    }
}
