/*
 * Base for API resources, holding the raw JSON and a map of named links. It uses custom Java
 * serialization because JSONObject cannot be serialized directly.
 */
package com.weltazo.plusside.domain

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.HashMap

open class BaseResource : Serializable {
    var json: JSONObject? = null
    var links: HashMap<String, String> = HashMap()

    // JSONObject is not serializable, so it is written as its string form, or null when unset
    @Throws(IOException::class)
    private fun writeObject(oos: ObjectOutputStream) {
        oos.writeObject(links)
        oos.writeObject(json?.toString())
    }

    @Throws(ClassNotFoundException::class, IOException::class, JSONException::class)
    private fun readObject(ois: ObjectInputStream) {
        // It must read in the same order writeObject wrote: links first, then the JSON string.
        links = ois.readObject() as HashMap<String, String>
        // A null string restores a null json. Otherwise the string is parsed again, and malformed
        // text throws JSONException.
        json = ois.readObject()?.let { JSONObject(it.toString()) }
    }
}
