/*
 * Blocks another user in two server steps, then removes local chat data. block posts the profile
 * id to the current user's blockRequest link, then posts a BLOCK message wrapped in a resource
 * list to outgoingMessages. Only when both requests succeed does deleteConversationForBlock delete
 * the partner's conversation, messages and unsent messages from Realm and broadcast the blocked
 * user id locally. If either request fails, failedHandler is called and local data stays as it is.
 */
package com.weltazo.plusside.profiles

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.parsing.MessageParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.realm.Conversation
import com.weltazo.plusside.realm.Message
import com.weltazo.plusside.realm.UnsentMessage
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient

import io.realm.Realm

import java.util.UUID

import org.threeten.bp.OffsetDateTime

object BlockController {
    /**
     * Key of the extra that carries the blocked user's id, as a Long, in the
     * PROFILE_BLOCKED_INTENT broadcast.
     */
    val BLOCKED_USER_ID_KEY = "com.plusside.blockedUserId"
    val PROFILE_BLOCKED_INTENT = "com.plusside.profileBlocked"

    fun block(context: Context,
              profile: Profile,
              failedHandler: () -> Unit) {
        val formParams = linkedMapOf<String, String>(
            Pair("profile_id", profile.id.toString()))
        val user = Authentication.user
        // The user and both links are force-unwrapped, so a missing user or link throws here
        // instead of calling failedHandler.
        RestClient.postFormParamsAsync(user?.links!!["blockRequest"]!!,
            null,
            formParams,
            { e: Exception -> failedHandler() },
            {
                val parser = MessageParser()
                val resourceListParser = ResourceListParser(parser)

                val blockRequest = parser.prototypeInstance()
                blockRequest.senderUserId = Authentication.user?.id
                blockRequest.receiverUserId = profile.userId
                // A new random id is made for each block request, so repeated blocks never share a
                // sender message id.
                blockRequest.senderMessageId = UUID.randomUUID().toString()
                blockRequest.messageType = "BLOCK"
                blockRequest.clientSendTime = OffsetDateTime.now()

                val resourceList = resourceListParser.constructResource()
                resourceList.resources = arrayListOf(blockRequest)

                RestClient.postResourceAsync(Authentication.user?.links!!["outgoingMessages"]!!,
                        null,
                        resourceList,
                        resourceListParser,
                        { e: Exception ->
                            failedHandler()
                        },
                        {
                            deleteConversationForBlock(context, profile.userId)
                        })
            })
    }

    fun deleteConversationForBlock(context: Context,
                                   toBlockUserId: Long) {
        // The transaction runs asynchronously, and the broadcast is sent from inside it, before
        // the deletions are committed.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionAsync { transactionRealm ->
                val conversation = transactionRealm
                        .where(Conversation::class.java)
                        .equalTo("partnerUserId", toBlockUserId)
                        .findFirst()

                // findFirst gives null when no conversation exists; the message and unsent-message
                // deletions still run.
                conversation?.deleteFromRealm()

                val messages = transactionRealm
                        .where(Message::class.java)
                        .equalTo("partnerUserId", toBlockUserId)
                        .findAll()

                messages.deleteAllFromRealm()

                // Unsent messages are matched on receiverUserId, not partnerUserId.
                val unsentMessages = transactionRealm
                        .where(UnsentMessage::class.java)
                        .equalTo("receiverUserId", toBlockUserId)
                        .findAll()

                unsentMessages.deleteAllFromRealm()

                val intent = Intent(PROFILE_BLOCKED_INTENT)
                intent.putExtra(BLOCKED_USER_ID_KEY, toBlockUserId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }
}
