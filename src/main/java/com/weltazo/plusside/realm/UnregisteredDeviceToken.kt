/*
 * Realm-stored device token string, null until assigned.
 */
package com.weltazo.plusside.realm

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class UnregisteredDeviceToken : RealmObject() {
    var deviceToken: String? = null
}
