/*
 * Resource holding a thumbnail URL and a full-size URL for one photo.
 */
package com.weltazo.plusside.domain

class PhotoLibraryEntry : BaseIdentifiableResource() {
    var thumbnailUrl: String? = null
    var fullSizeUrl: String? = null
}
