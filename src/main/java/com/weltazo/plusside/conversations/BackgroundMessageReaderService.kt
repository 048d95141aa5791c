/*
 * Fetches incoming messages newer than the locally stored cursor, saves each one not already
 * stored as a delivered Message, keeps the sender's Conversation up to date, and then acknowledges
 * everything up to the newest received id. doOnHandleIntent reads or creates the
 * ReceivedMessageState row and builds the query. save converts and writes the whole page in one
 * transaction and advances lastReceivedMessageId, then calls acknowledgeMessages with that id.
 * Block messages skip the conversation update and trigger
 * BlockController.deleteConversationForBlock instead. An exception from the fetch, the save or the
 * acknowledgement reschedules the intent.
 */
package com.weltazo.plusside.conversations

import android.content.Intent

import com.google.common.collect.ArrayListMultimap
import com.weltazo.plusside.converter.MessageDataToMessageConverter
import com.weltazo.plusside.domain.MessageData
import com.weltazo.plusside.domain.ResourceList
import com.weltazo.plusside.intent.RetryableIntentService
import com.weltazo.plusside.parsing.MessageParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.profiles.BlockController
import com.weltazo.plusside.realm.Conversation
import com.weltazo.plusside.realm.Message
import com.weltazo.plusside.realm.ReceivedMessageState
import com.weltazo.plusside.realm.UnreadMessageNotification
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient

import io.realm.Realm

import java.io.IOException

class BackgroundMessageReaderService : RetryableIntentService("BackgroundMessageReader") {

    /**
     * Retry settings passed to RetryableIntentService: 30 attempts, 30000 ms (30 s) apart.
     */
    override val maxRetries: Int
        get() = 30

    override val retryDelayMillis: Long
        get() = 30000

    override fun doOnHandleIntent(intent: Intent?) {
        Realm.getDefaultInstance().use { realm ->
            val incomingMessagesLink = Authentication.user!!.links!!["incomingMessages"]
            val messageListParser = ResourceListParser(MessageParser())

            val receivedMessageStateResult = realm.where(ReceivedMessageState::class.java)
            val receivedMessageState: ReceivedMessageState?

            if (receivedMessageStateResult.count() == 0L) {
                // On the first run the state row is created in an explicit transaction;
                // createObject returns a managed object, so the cursor read below comes from the
                // stored row.
                realm.beginTransaction()
                receivedMessageState = realm.createObject(ReceivedMessageState::class.java)
                realm.commitTransaction()
            } else {
                receivedMessageState = receivedMessageStateResult.findFirst()
            }

            val queryParams = ArrayListMultimap.create<String, String>()
            // The cursor goes out as last_read_message_id, and only page 0 of up to 100 messages
            // is requested per run.
            queryParams.put("last_read_message_id", receivedMessageState?.lastReceivedMessageId.toString())
            queryParams.put("page", "0")
            queryParams.put("size", "100")

            try {
                val messageList = RestClient.getResourceSync(incomingMessagesLink!!, queryParams, messageListParser)
                if (messageList.resources.isNotEmpty()) {
                    save(realm, messageList)
                }
            } catch (e: Exception) {
                // This also catches exceptions from acknowledgeMessages, which runs after the
                // commit, so in that case the stored cursor has already advanced when the retry is
                // scheduled.
                scheduleRetry(intent!!)
            }
        }
    }

    @Throws(IOException::class)
    private fun save(realm: Realm, messages: ResourceList<MessageData>) {
        val converter = MessageDataToMessageConverter()
        // Set inside the transaction lambda and read after the commit, so the acknowledgement is
        // sent only once the messages are saved.
        var lastReceivedMessageId: Long = 0

        realm.executeTransaction {
            messages.resources.forEach { messageData ->
                val message = converter.convert(messageData)
                message.setDelivered()

                // Messages are matched on senderMessageId, so one that is already stored is not
                // saved again and does not raise unreadMessageCount a second time.
                if (realm.where(Message::class.java).equalTo("senderMessageId", message.senderMessageId).findFirst() == null) {
                    updateConversation(realm, message)
                    realm.copyToRealm(message)
                    if (message.isBlock) {
                        processBlock(message)
                    }
                }
            }

            val receivedMessageState = realm.where(ReceivedMessageState::class.java).findFirst()
            // save is only called with a non-empty page; the id of its last message becomes the
            // new cursor and the to_message_id of the acknowledgement.
            val lastMessage = messages.resources.get(messages.resources.size - 1)
            receivedMessageState.lastReceivedMessageId = lastMessage.id
            lastReceivedMessageId = receivedMessageState.lastReceivedMessageId!!
        }

        acknowledgeMessages(lastReceivedMessageId)
    }

    /**
     * Runs inside save's transaction, once for each new message. Two new messages from the same
     * sender in one page raise unreadMessageCount by 2 and leave the text and time of the later
     * one in list order.
     */
    fun updateConversation(realm: Realm, message: Message) {
        if (message.isBlock) {
            return
        }

        var conversation = realm.where(Conversation::class.java).equalTo("partnerUserId", message.senderUserId).findFirst()
        if (conversation == null) {
            // First message from this user.  Create a conversation object
            conversation = Conversation()
            conversation.partnerUserId = message.senderUserId
            conversation = realm.copyToRealm(conversation)
        }

        conversation.lastMessageText = message.text
        conversation.lastMessageTime = message.clientReceiveTime
        conversation.unreadMessageCount += 1

        // Fetch the partner's profile if it isn't stored yet
        if (conversation.partnerProfile == null) {
            // Runs once for each message while no profile is stored, so several messages from a
            // new partner in one page start the profile service several times.
            val conversationProfileSaverIntent = Intent(this, ConversationProfileSaverService::class.java)
            conversationProfileSaverIntent.putExtra(ConversationProfileSaverService.PARTNER_USER_ID_KEY, conversation.partnerUserId)
            startService(conversationProfileSaverIntent)
        }

        // Makes sure one UnreadMessageNotification row exists; this method creates it but never
        // modifies it.
        var unreadMessageNotification = realm.where(UnreadMessageNotification::class.java).findFirst()
        if (unreadMessageNotification == null) {
            unreadMessageNotification = UnreadMessageNotification()
            realm.copyToRealm(unreadMessageNotification)
        }
    }

    /**
     * Called from inside save's transaction, after the block message has been copied to Realm,
     * with this service as the context.
     */
    fun processBlock(message: Message) {
        val senderUserId = message.senderUserId
        BlockController.deleteConversationForBlock(this, senderUserId)
    }

    @Throws(IOException::class)
    fun acknowledgeMessages(toMessageId: Long) {
        val formParams = LinkedHashMap<String, String>()
        formParams["to_message_id"] = toMessageId.toString()
        val messageAcknowledgementLink = Authentication.user!!.links!!["messageAcknowledgement"]

        RestClient.postFormParamsSync(messageAcknowledgementLink!!, null, formParams)
    }
}
