/*
 * Realm-stored ids of the last received message and the last delivery report, both starting at 0.
 */
package com.weltazo.plusside.realm

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class ReceivedMessageState : RealmObject() {
    var lastReceivedMessageId: Long = 0
    var lastReceivedDeliveryReportId: Long = 0
}
