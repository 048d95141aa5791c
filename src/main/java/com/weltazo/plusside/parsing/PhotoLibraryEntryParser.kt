/*
 * Reads a photo library entry from JSON: constructResource supplies an empty PhotoLibraryEntry,
 * and extractResourceProperties fills in its thumbnail and full-size URLs through the base
 * parser's getString helper.
 */
package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.PhotoLibraryEntry
import org.json.JSONObject

class PhotoLibraryEntryParser : BaseIdentifiableResourceParser<PhotoLibraryEntry>() {

    override fun constructResource() = PhotoLibraryEntry()

    override fun extractResourceProperties(resource: PhotoLibraryEntry, json: JSONObject) {
        resource.thumbnailUrl = getString("thumbnailUrl", json)
        resource.fullSizeUrl = getString("fullSizeUrl", json)
    }

    override fun writeResourcePropertiesToJson(resource: PhotoLibraryEntry) {
        TODO("not implemented")
    }
}
