/*
 * Realm-stored unread-messages flag, which is true on a new instance.
 */
package com.weltazo.plusside.realm

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class UnreadMessageNotification : RealmObject() {
    var hasUnreadMessages: Boolean = true
}
