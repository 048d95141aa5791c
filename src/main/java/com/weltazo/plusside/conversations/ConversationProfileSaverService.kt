/*
 * Fetches the partner profile for the user id carried in the intent and stores it on the matching
 * local Conversation. The profiles request filters by otherUserId and keeps only the first result.
 * updateConversationForProfile then creates or updates the conversation's PartnerProfile inside a
 * Realm transaction. Exceptions from the request or the save schedule a retry of the same intent.
 */
package com.weltazo.plusside.conversations

import android.content.Intent
import com.google.common.collect.ImmutableMultimap
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.intent.RetryableIntentService
import com.weltazo.plusside.parsing.ProfileParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.realm.Conversation
import com.weltazo.plusside.realm.PartnerProfile
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import io.realm.Realm

class ConversationProfileSaverService : RetryableIntentService("ConversationProfileSaver") {

    override val maxRetries: Int
        get() = 10

    override val retryDelayMillis: Long
        get() = 10000L

    override fun doOnHandleIntent(intent: Intent?) {
        // A missing extra or null intent gives 0, which is still sent as otherUserId=0.
        val partnerUserId = intent?.getLongExtra(PARTNER_USER_ID_KEY, 0L) ?: 0L
        val queryParams = ImmutableMultimap.builder<String, String>()
                .put("otherUserId", partnerUserId.toString())
                .build()

        val links = Authentication.user!!.links
        val profilesLink  = links.get("profiles")!!
        val parser = ResourceListParser(ProfileParser())

        try {
            val resourceList = RestClient.getResourceSync(profilesLink, queryParams, parser)
            // An empty list stores nothing and is not retried; a null list throws and is retried.
            if (resourceList.resources!!.size > 0) {
                val profile = resourceList.resources!![0]
                updateConversationForProfile(profile)
            }
        }
        catch (e: Exception) {
            scheduleRetry(intent!!)
        }
    }

    fun updateConversationForProfile(profile: Profile) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // The conversation is matched on the profile's userId, not the id from the intent;
                // no match means nothing is saved.
                realm.where(Conversation::class.java)
                        .equalTo("partnerUserId", profile.userId)
                        .findFirst()?.let { conversation ->
                            if (conversation.partnerProfile == null) {
                                // A new profile is first copied into Realm so the conversation
                                // holds a managed object, then updated like an existing one.
                                conversation.partnerProfile = realm.copyToRealm(PartnerProfile(profile))
                            }
                            conversation.partnerProfile?.updateWithProfileProperties(profile)
                        }
            }
        }
    }

    companion object {
        /**
         * Intent extra holding the partner's user id as a Long.
         */
        val PARTNER_USER_ID_KEY = "com.phorest.partnerUserId"
    }
}
