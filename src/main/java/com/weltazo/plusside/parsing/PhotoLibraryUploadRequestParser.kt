/*
 * Converts between JSON and PhotoLibraryUploadRequest. Reading fills the completion flag and both
 * upload URLs. Writing updates only the completion flag, inside the JSON object the resource
 * already holds.
 */
package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.PhotoLibraryUploadRequest
import org.json.JSONObject

class PhotoLibraryUploadRequestParser : BaseIdentifiableResourceParser<PhotoLibraryUploadRequest>() {

    override fun constructResource() = PhotoLibraryUploadRequest()

    override fun extractResourceProperties(resource: PhotoLibraryUploadRequest, json: JSONObject) {
        // A missing or null flag counts as not completed.
        resource.uploadCompleted = getBoolean("uploadCompleted", json) ?: false
        resource.thumbnailUploadUrl = getString("thumbnailUploadUrl", json)
        resource.fullUploadUrl = getString("fullUploadUrl", json)
    }

    override fun writeResourcePropertiesToJson(resource: PhotoLibraryUploadRequest) {
        // Nothing is written when resource.json is null.
        resource.json?.put("uploadCompleted", writeBoolean(resource.uploadCompleted))
    }
}
