/*
 * Sends every queued UnsentMessage to the server in one batch POST, ordered oldest first by
 * clientSendTime. It then, in a single Realm transaction, removes each accepted entry from the
 * queue and marks the Message with the same senderMessageId as sent, storing its server id. An
 * exception during the POST or that transaction asks the base service to retry the intent. Once
 * retries are exhausted, exceededMaxRetries marks every queued message as failed and empties the
 * queue.
 */
package com.weltazo.plusside.conversations

import android.content.Intent
import com.weltazo.plusside.converter.UnsentMessageToMessageDataConverter
import com.weltazo.plusside.domain.MessageData
import com.weltazo.plusside.intent.RetryableIntentService
import com.weltazo.plusside.parsing.MessageParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.realm.Message
import com.weltazo.plusside.realm.UnsentMessage
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import io.realm.Realm
import io.realm.RealmResults

class BackgroundMessageSenderService : RetryableIntentService("BackgroundMessageSender") {

    override val maxRetries: Int
        get() = 3

    override val retryDelayMillis: Long
        get() = 5000L

    override fun doOnHandleIntent(intent: Intent?) {
        Realm.getDefaultInstance().use { realm ->
            val unsentMessages = realm.where(UnsentMessage::class.java).findAllSorted("clientSendTime")
            // An empty queue sends no request and schedules no retry.
            if (unsentMessages.size > 0) {
                sendToServer(intent!!, realm, unsentMessages)
            }
        }
    }

    private fun sendToServer(intent: Intent, realm: Realm, messages: RealmResults<UnsentMessage>) {
        val dataArr = ArrayList<MessageData>()
        for (unsentMessage in messages) {
            dataArr.add(UnsentMessageToMessageDataConverter.convert(unsentMessage))
        }

        val parser = ResourceListParser(MessageParser())
        val outgoingMessages = parser.constructResource()
        outgoingMessages.resources = dataArr

        val links = Authentication.user!!.links
        val outgoingMessagesLink = links.get("outgoingMessages")
        try {
            // A missing "outgoingMessages" link throws here, inside the try, so it leads to a
            // retry rather than a crash.
            RestClient.postResourceSync(outgoingMessagesLink!!, null, outgoingMessages, parser).let { messageList ->
                // Messages accepted by the server are no longer pending and get their server id
                realm.executeTransaction {
                    // A null response leaves the queue untouched and schedules no retry, so those
                    // messages wait for the next intent.
                    if (messageList != null) {
                        for (messageData in messageList.resources) {
                            // Every returned senderMessageId must have a queued entry and a
                            // Message; otherwise the throw cancels the transaction, nothing is
                            // marked sent, and the catch schedules a retry.
                            realm.where(UnsentMessage::class.java)
                                    .equalTo("senderMessageId", messageData.senderMessageId)
                                    .findFirst()!!
                                    .deleteFromRealm()
                            val message = realm.where(Message::class.java)
                                    .equalTo("senderMessageId", messageData.senderMessageId)
                                    .findFirst()!!
                            message.setSent()
                            message.id = messageData.id
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            scheduleRetry(intent)
        }
    }

    /**
     * Clears the whole queue, including entries added after the first attempt; an entry with no
     * linked message is just deleted.
     */
    override fun exceededMaxRetries(intent: Intent) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                val unsentMessages = realm.where(UnsentMessage::class.java).findAll()
                for (unsentMessage in unsentMessages) {
                    val message = unsentMessage.message
                    message?.setFailed()
                    unsentMessage.deleteFromRealm()
                }
            }
        }
    }
}
