/*
 * User profile resource. userId defaults to 0, favourite to false and lookingFor to an empty list.
 * Every other attribute, including the enum choices, stays null when absent.
 */
package com.weltazo.plusside.domain

class Profile : BaseIdentifiableResource() {
    var userId: Long = 0L
    var displayName: String? = null
    var favourite: Boolean = false
    var heightCm: Int? = null
    var weightKg: Int? = null
    var age: Int? = null
    var ethnicity: Ethnicity? = null
    var relationshipStatus: RelationshipStatus? = null
    var distanceKm: Double? = null
    var description: String? = null
    var thumbnailUrl: String? = null
    var fullSizeUrl: String? = null
    var lookingFor: ArrayList<LookingFor> = ArrayList()
    var role: Role? = null
}
