/*
 * Saves an outgoing message locally and keeps its conversation summary current. send copies the
 * message into Realm, records it as an UnsentMessage, and calls updateConversation, all in one
 * asynchronous transaction. On success it starts ConversationProfileSaverService if no profile was
 * passed, then calls the completion callback. updateConversation finds or creates the Conversation
 * for the message's partner, attaches or refreshes the partner profile, and copies the message's
 * text and send time onto it.
 */
package com.weltazo.plusside.conversations

import android.content.Context
import android.content.Intent
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.realm.Conversation
import com.weltazo.plusside.realm.Message
import com.weltazo.plusside.realm.PartnerProfile
import com.weltazo.plusside.realm.UnsentMessage
import io.realm.Realm

object MessageSender {
    fun send(context:Context, message:Message, profile: Profile?, completion:() -> Unit) {
        // Set inside execute on the transaction thread and read in onSuccess, which runs only
        // after execute has finished.
        var profileUpdated = false

        // The instance opened here is closed as soon as the block returns, which is right after
        // the async transaction is queued.
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    // The managed copy is used from here on, so the UnsentMessage and the
                    // conversation refer to the stored object rather than the detached input.
                    val savedMessage = realm.copyToRealm(message)

                    val unsentMessage = UnsentMessage(savedMessage)
                    realm.copyToRealm(unsentMessage)

                    profileUpdated = updateConversation(context, realm, savedMessage, profile)
                }
            }, object : Realm.Transaction.OnSuccess {
                override fun onSuccess() {
                    // No profile was available, so let the service fetch and store the partner's profile
                    if (!profileUpdated) {
                        val conversationProfileSaverIntent = Intent(context, ConversationProfileSaverService::class.java)
                        conversationProfileSaverIntent.putExtra(ConversationProfileSaverService.PARTNER_USER_ID_KEY, message.partnerUserId)
                        context.startService(conversationProfileSaverIntent)
                    }

                    completion()
                }
            })
        }
    }

    /**
     * Creates and modifies Realm objects, so it must be called inside a write transaction; it
     * returns true only when profile is non-null.
     */
    fun updateConversation(context: Context, realm:Realm, message: Message, profile: Profile?) : Boolean {
        var conversation = realm.where(Conversation::class.java)
                .equalTo("partnerUserId", message.partnerUserId)
                .findFirst()
        if (conversation == null) {
            conversation = Conversation()
            conversation.partnerUserId = message.partnerUserId
            conversation = realm.copyToRealm(conversation)
        }

        // A PartnerProfile is created only when the conversation has none; later calls update the
        // existing one below instead of adding another.
        if (conversation.partnerProfile == null && profile != null) {
            val partnerProfile = PartnerProfile(profile)
            val savedPartnerProfile = realm.copyToRealm(partnerProfile)

            conversation.partnerProfile = savedPartnerProfile
        }

        conversation.lastMessageText = message.text
        conversation.lastMessageTime = message.clientSendTime

        // When the profile was just created above, it is updated again with the same profile, so
        // its values are applied twice.
        if (profile != null) {
            conversation.partnerProfile?.updateWithProfileProperties(profile)

            return true
        } else {
            return false
        }
    }
}
