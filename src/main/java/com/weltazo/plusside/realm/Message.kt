/*
 * Realm-stored chat message that carries photo, location or text content, plus user ids and an
 * integer delivery status. Each secondary constructor fills in the three user ids and one kind of
 * content, and leaves the other content fields at their defaults. The set methods write the status
 * code and the is getters compare against it.
 */
package com.weltazo.plusside.realm

import com.weltazo.plusside.domain.PhotoLibraryEntry

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.util.Date
import java.util.UUID

@RealmClass
open class Message() : RealmObject() {
    var senderUserId: Long = 0
    var receiverUserId: Long = 0
    @Index var partnerUserId: Long = 0

    var clientSendTime: Date = Date()
    @Index var clientReceiveTime: Date = Date()

    var photoLibraryEntryId: Long = 0
    /**
     * The primary key defaults to a fresh random UUID string for each new instance.
     */
    @PrimaryKey var senderMessageId: String = UUID.randomUUID().toString()
    var id: Long = 0
    var thumbnailUrl: String = ""
    var fullSizeUrl: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var text: String = ""
    /**
     * Status codes are 0 unsent (the default), 1 sent, 2 delivered and 3 failed.
     */
    var status: Int = 0
    var isBlock: Boolean = false

    constructor(senderUserId: Long,
                receiverUserId: Long,
                partnerUserId: Long,
                photoLibraryEntry: PhotoLibraryEntry) : this() {
        this.senderUserId = senderUserId
        this.receiverUserId = receiverUserId
        this.partnerUserId = partnerUserId
        photoLibraryEntryId = photoLibraryEntry.id
        // Null photo URLs are stored as empty strings because these fields are non-null.
        thumbnailUrl = photoLibraryEntry.thumbnailUrl ?: ""
        fullSizeUrl = photoLibraryEntry.fullSizeUrl ?: ""
    }

    constructor(senderUserId: Long,
                receiverUserId: Long,
                partnerUserId: Long,
                latitude: Double,
                longitude: Double) : this() {
        this.senderUserId = senderUserId
        this.receiverUserId = receiverUserId
        this.partnerUserId = partnerUserId
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * For a text message, photoLibraryEntryId stays 0 and latitude and longitude stay 0.0.
     */
    constructor(senderUserId: Long,
                receiverUserId: Long,
                partnerUserId: Long,
                text: String) : this() {
        this.senderUserId = senderUserId
        this.receiverUserId = receiverUserId
        this.partnerUserId = partnerUserId
        this.text = text
    }

    constructor(senderUserId: Long,
                receiverUserId: Long,
                partnerUserId: Long,
                isBlock: Boolean): this() {
        this.senderUserId = senderUserId
        this.receiverUserId = receiverUserId
        this.partnerUserId = partnerUserId
        this.isBlock = true
    }

    val isUnsent: Boolean get() = status == 0
    val isSent: Boolean get() = status == 1
    val isDelivered: Boolean get() = status == 2
    val isFailed: Boolean get() = status == 3

    /**
     * These setters write the code directly without checking the current status, so any state can
     * follow any other.
     */
    fun setSent() { status = 1 }
    fun setDelivered() { status = 2 }
    fun setFailed() { status = 3 }
}
