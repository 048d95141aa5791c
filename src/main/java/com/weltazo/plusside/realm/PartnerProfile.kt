/*
 * Realm-stored copy of a partner's user id, display name and thumbnail, built from a Profile.
 * updateWithProfileProperties later refreshes the name and thumbnail but keeps userId.
 */
package com.weltazo.plusside.realm

import com.weltazo.plusside.domain.Profile

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class PartnerProfile() : RealmObject() {
    var userId: Long = 0
    var displayName: String = ""
    var thumbnailUrl: String = ""

    constructor(profile: Profile) : this() {
        userId = profile.userId
        updateWithProfileProperties(profile)
    }

    fun updateWithProfileProperties(profile: Profile) {
        displayName = profile.displayName ?: ""
        thumbnailUrl = profile.thumbnailUrl ?: ""
    }
}
