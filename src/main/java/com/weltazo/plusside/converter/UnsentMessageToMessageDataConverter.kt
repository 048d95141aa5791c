/*
 * Rebuilds a MessageData from a locally stored UnsentMessage. It starts from the parser's
 * prototype instance and works out messageType from which field of the wrapped message is filled
 * in. It converts the stored Date into an OffsetDateTime.
 */
package com.weltazo.plusside.converter

import com.weltazo.plusside.domain.MessageData
import com.weltazo.plusside.parsing.MessageParser
import com.weltazo.plusside.realm.UnsentMessage
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

object UnsentMessageToMessageDataConverter {
    /**
     * Being a member of an object, this single parser serves every convert call.
     */
    val messageParser = MessageParser()

    fun convert(from: UnsentMessage): MessageData {
        val to = messageParser.prototypeInstance()
        to.senderUserId = from.senderUserId
        to.receiverUserId = from.receiverUserId
        // The message type is derived from which field of the stored message is filled in
        if (from.message?.text?.length ?: 0 > 0) {
            to.messageType = "TEXT"
            to.text = from.message?.text
        } else if (from.message?.photoLibraryEntryId ?: 0L > 0L) {
            to.messageType = "PHOTO"
            to.photoLibraryEntryId = from.message?.photoLibraryEntryId
        } else if (from.message?.latitude != 0.0) {
            to.messageType = "LOCATION"
            to.latitude = from.message?.latitude
            to.longitude = from.message?.longitude
        } else if (from.message?.isBlock == true) {
            to.messageType = "BLOCK"
        }

        to.senderMessageId = from.senderMessageId
        // The instant is kept unchanged; only the offset attached to it comes from the device's
        // default zone.
        to.clientSendTime = OffsetDateTime.ofInstant(DateTimeUtils.toInstant(from.clientSendTime),
                ZoneId.systemDefault())
        return to
    }
}
