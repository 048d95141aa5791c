/*
 * Realm-stored summary of the chat with one partner. partnerUserId is the primary key, so each
 * partner has at most one Conversation row.
 */
package com.weltazo.plusside.realm

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.util.Date

@RealmClass
open class Conversation : RealmObject() {
    var partnerProfile: PartnerProfile? = null
    @PrimaryKey var partnerUserId: Long = 0

    @Index var lastMessageTime: Date = Date()
    var lastMessageText: String = ""
    var unreadMessageCount: Int = 0
}
