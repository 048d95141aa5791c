/*
 * Realm-stored username and password pair; both stay null until assigned.
 */
package com.weltazo.plusside.realm

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class Credentials : RealmObject() {
    var username: String? = null
    var password: String? = null
}
