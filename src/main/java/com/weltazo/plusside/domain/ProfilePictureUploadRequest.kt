/*
 * Upload URLs for a thumbnail and full picture; uploadCompleted starts false.
 */
package com.weltazo.plusside.domain

class ProfilePictureUploadRequest : BaseIdentifiableResource() {
    var thumbnailUploadUrl: String? = null
    var fullUploadUrl: String? = null
    var uploadCompleted: Boolean = false
}
