/*
 * Upload URLs for a thumbnail and full image; uploadCompleted starts false.
 */
package com.weltazo.plusside.domain

class PhotoLibraryUploadRequest : BaseIdentifiableResource() {
    var thumbnailUploadUrl: String? = null
    var fullUploadUrl: String? = null
    var uploadCompleted: Boolean = false
}
