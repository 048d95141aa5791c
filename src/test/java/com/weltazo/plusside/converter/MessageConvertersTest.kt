/*
 * Round-trips messages through the converters and the list parser and checks what each stage
 * keeps. travel wraps a Message as an UnsentMessage and converts it to MessageData, then writes a
 * one-element list as JSON. It parses that back and converts the result into the receiver's
 * Message, returning the JSON item, the parsed data and the final Message.
 */
package com.weltazo.plusside.converter

import com.weltazo.plusside.domain.MessageData
import com.weltazo.plusside.domain.PhotoLibraryEntry
import com.weltazo.plusside.parsing.MessageParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.realm.Message
import com.weltazo.plusside.realm.UnsentMessage
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

/** A message as it travels: UnsentMessage -> MessageData -> posted JSON -> parsed -> the receiver's Message. */
@RunWith(RobolectricTestRunner::class)
class MessageConvertersTest {

    private fun travel(message: Message): Triple<JSONObject, MessageData, Message> {
        val parser = ResourceListParser(MessageParser())
        val list = parser.constructResource()
        list.resources = arrayListOf(UnsentMessageToMessageDataConverter.convert(UnsentMessage(message)))
        val out = ByteArrayOutputStream()
        parser.writeAsJsonToOutputStream(list, out)
        val json = JSONObject(out.toString("UTF-8"))
        val data = parser.parseResource(json).resources[0]
        // The first item under the list key is the message as written out.
        return Triple(json.getJSONArray("list").getJSONObject(0), data, MessageDataToMessageConverter().convert(data))
    }

    @Test
    fun typeComesFromTheFilledFieldAndTheReceiverSeesTheSenderAsPartner() {
        val sent = Message(7, 9, 9, "hello")
        val (json, data, text) = travel(sent)
        assertEquals("TEXT", data.messageType)
        assertFalse(json.has("latitude") || json.has("photoLibraryEntryId") || json.has("thumbnailUrl"))
        // On the receiving side the partner id equals the sender, 7, while sender and receiver ids
        // pass through unchanged.
        assertEquals(listOf(7L, 9L, 7L), listOf(text.senderUserId, text.receiverUserId, text.partnerUserId))
        assertEquals("hello", text.text)
        assertEquals(sent.senderMessageId, text.senderMessageId)
        assertEquals(sent.clientSendTime, text.clientSendTime)

        val entry = PhotoLibraryEntry().apply { id = 42 }
        val (_, photoData, photo) = travel(Message(7, 9, 9, entry))
        assertEquals("PHOTO", photoData.messageType)
        assertEquals(42L, photoData.photoLibraryEntryId)
        // A photo travels as its library entry id only, so the received URLs and text come back as
        // empty strings.
        assertEquals(listOf("", "", ""), listOf(photo.thumbnailUrl, photo.fullSizeUrl, photo.text))

        val (_, locationData, location) = travel(Message(7, 9, 9, 53.35, -6.26))
        assertEquals("LOCATION", locationData.messageType)
        assertEquals(listOf(53.35, -6.26), listOf(location.latitude, location.longitude))
        assertFalse(location.isBlock)

        // Only the block message comes back with isBlock set; the location message above has it
        // false.
        val (_, blockData, block) = travel(Message(7, 9, 9, true))
        assertEquals("BLOCK", blockData.messageType)
        assertTrue(block.isBlock)
    }
}
