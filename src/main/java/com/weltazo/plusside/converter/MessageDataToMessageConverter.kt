/*
 * Maps a MessageData received as a resource into a new Message, replacing each missing value with
 * 0, 0.0 or an empty string. It copies only the fields that belong to the incoming messageType.
 */
package com.weltazo.plusside.converter

import com.weltazo.plusside.domain.MessageData
import com.weltazo.plusside.realm.Message
import org.threeten.bp.DateTimeUtils

class MessageDataToMessageConverter {
    fun convert(from: MessageData): Message {
        val to = Message()
        to.id = from.id
        to.senderUserId = from.senderUserId ?: 0L
        to.receiverUserId = from.receiverUserId ?: 0L
        to.partnerUserId = from.senderUserId ?: 0L

        // Only these four type strings are matched. For any other type, or a null type, none of
        // the text, photo, location or block fields are set on the new Message.
        if (from.messageType == "TEXT") {
            to.text = from.text ?: ""
        } else if (from.messageType == "PHOTO") {
            to.thumbnailUrl = from.thumbnailUrl ?: ""
            to.fullSizeUrl = from.fullSizeUrl ?: ""
        } else if (from.messageType == "LOCATION") {
            to.latitude = from.latitude ?: 0.0
            to.longitude = from.longitude ?: 0.0
        } else if (from.messageType == "BLOCK") {
            to.isBlock = true
        }

        to.senderMessageId = from.senderMessageId ?: ""
        to.clientSendTime = DateTimeUtils.toDate(from.clientSendTime?.toInstant())
        return to
    }
}
