/*
 * Wire form of a chat message, with every field nullable. The converters use messageType to decide
 * which of text, photo URLs or id, and latitude/longitude carry content.
 */
package com.weltazo.plusside.domain

import org.threeten.bp.OffsetDateTime

class MessageData : BaseIdentifiableResource() {
    var senderUserId: Long? = null
    var receiverUserId: Long? = null
    var clientSendTime: OffsetDateTime? = null
    var messageType: String? = null
    var text: String? = null
    var thumbnailUrl: String? = null
    var fullSizeUrl: String? = null
    var photoLibraryEntryId: Long? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var senderMessageId: String? = null
}
