/*
 * Maps MessageData to and from JSON. Reading fills every field, including thumbnailUrl and
 * fullSizeUrl. Writing puts each field except those two URLs into the resource's stored
 * JSONObject, so a parsed message keeps its URL keys when written back.
 */
package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.MessageData
import org.json.JSONObject

class MessageParser : BaseIdentifiableResourceParser<MessageData>() {

    override fun constructResource(): MessageData =
        MessageData()

    override fun writeResourcePropertiesToJson(resource: MessageData) {
        // org.json removes a key when put is given null, so unset fields are left out of the
        // output rather than written as JSON null.
        resource.json?.put("senderUserId", resource.senderUserId)
        resource.json?.put("receiverUserId", resource.receiverUserId)
        resource.json?.put("messageType", resource.messageType)
        resource.json?.put("text", resource.text)
        resource.json?.put("photoLibraryEntryId", resource.photoLibraryEntryId)
        resource.json?.put("latitude", resource.latitude)
        resource.json?.put("longitude", resource.longitude)
        resource.json?.put("senderMessageId", resource.senderMessageId)
        // Written as its ISO text, which getOffsetDateTime parses back on read.
        resource.json?.put("clientSendTime", if(resource.clientSendTime != null) resource.clientSendTime.toString() else null)
    }

    override fun extractResourceProperties(resource: MessageData, json: JSONObject) {
        resource.senderUserId= getLong("senderUserId", json)
        resource.receiverUserId= getLong("receiverUserId", json)
        resource.messageType= getString("messageType", json)
        resource.text= getString("text", json)
        resource.photoLibraryEntryId= getLong("photoLibraryEntryId", json)
        // Read only; writeResourcePropertiesToJson never puts these two URLs.
        resource.thumbnailUrl = getString("thumbnailUrl", json)
        resource.fullSizeUrl = getString("fullSizeUrl", json)
        resource.latitude= getDouble("latitude", json)
        resource.longitude= getDouble("longitude", json)
        resource.senderMessageId= getString("senderMessageId", json)
        resource.clientSendTime= getOffsetDateTime("clientSendTime", json)
    }

}
