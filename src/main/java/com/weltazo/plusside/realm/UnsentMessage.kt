/*
 * Stores a Realm record of a message that has not been sent yet, keyed by the sender's message ID
 * and copying the sender, receiver and send time from the wrapped message; the copying constructor
 * runs the empty one first, so the non-null fields are set.
 */
package com.weltazo.plusside.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class UnsentMessage : RealmObject {

    var senderUserId: Long = 0
    var receiverUserId: Long = 0

    @PrimaryKey
    var senderMessageId: String

    var clientSendTime: Date

    var message: Message? = null

    constructor() {
        senderMessageId = ""
        clientSendTime = Date()
    }

    constructor(message: Message): this() {

        this.senderUserId = message.senderUserId
        this.receiverUserId = message.receiverUserId
        this.senderMessageId = message.senderMessageId
        this.clientSendTime = message.clientSendTime
        this.message = message
    }

}
