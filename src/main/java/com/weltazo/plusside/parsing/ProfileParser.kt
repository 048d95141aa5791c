/*
 * Translates a profile between JSON and the Profile domain object. Reading copies scalar fields
 * through the base typed getters, turns three optional enums from their names with valueOf, and
 * rebuilds lookingFor in place. Writing updates the resource's own JSON object and turns any
 * DO_NOT_SHOW enum into a removed key, so a later read gives null, not DO_NOT_SHOW.
 */
package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.Ethnicity
import com.weltazo.plusside.domain.LookingFor
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.domain.RelationshipStatus
import com.weltazo.plusside.domain.Role
import org.json.JSONArray
import org.json.JSONObject

class ProfileParser : BaseIdentifiableResourceParser<Profile>() {

    override fun constructResource() = Profile()

    override fun extractResourceProperties(resource: Profile, json: JSONObject) {
        // The !! makes a missing user id fail with NullPointerException instead of leaving userId
        // unset.
        resource.userId = getLong("usrId", json)!!
        resource.displayName = getString("displayName", json)
        resource.description = getString("description", json)
        resource.age = getInt("age", json)
        resource.heightCm = getInt("heightCm", json)
        resource.weightKg = getInt("weightKg", json)
        resource.thumbnailUrl = getString("thumbnailUrl", json)
        resource.fullSizeUrl = getString("fullSizeUrl", json)
        resource.distanceKm = getDouble("distanceKm", json)
        resource.favourite = getBoolean("favourite", json) ?: false

        // isNull is true for both an absent key and JSON null, so either case leaves ethnicity
        // null. An unrecognised name makes valueOf throw IllegalArgumentException, and the same
        // holds for role and relationshipStatus below.
        if (json.isNull("ethnicity")) {
            resource.ethnicity = null
        } else {
            val ethnicityName = json.optString("ethnicity")
            resource.ethnicity = Ethnicity.valueOf(ethnicityName)
        }

        if (json.isNull("role")) {
            resource.role = null
        } else {
            val roleName = json.optString("role")
            resource.role = Role.valueOf(roleName)
        }

        if (json.isNull("relationshipStatus")) {
            resource.relationshipStatus = null
        } else {
            val relationshipStatusName = json.optString("relationshipStatus")
            resource.relationshipStatus = RelationshipStatus.valueOf(relationshipStatusName)
        }

        // Clearing first stops entries from an earlier parse into the same Profile from piling up.
        resource.lookingFor.clear()
        // A missing array reads as an empty one.
        val lookingForsJsonArr = json.optJSONArray("lookingFors") ?: JSONArray()
        // For an empty array, length 0 gives the range 0..-1, which is empty, so the loop body
        // never runs.
        for (lookingForJsonArrIndex in 0..(lookingForsJsonArr.length() - 1)) {
            val lookingForName = lookingForsJsonArr.optString(lookingForJsonArrIndex)
            resource.lookingFor.add(LookingFor.valueOf(lookingForName))
        }
    }

    override fun writeResourcePropertiesToJson(resource: Profile) {
        resource.json?.put("displayName", resource.displayName)
        resource.json?.put("description", resource.description)
        resource.json?.put("age", resource.age)
        resource.json?.put("heightCm", resource.heightCm)
        resource.json?.put("weightKg", resource.weightKg)

        // In org.json, put with a null value removes the key, so DO_NOT_SHOW goes out as an absent
        // field.
        if (resource.ethnicity == Ethnicity.DO_NOT_SHOW) {
            resource.json?.put("ethnicity", null)
        } else {
            resource.json?.put("ethnicity", resource.ethnicity?.name)
        }

        if (resource.role == Role.DO_NOT_SHOW) {
            resource.json?.put("role", null)
        } else {
            resource.json?.put("role", resource.role?.name)
        }

        if (resource.relationshipStatus == RelationshipStatus.DO_NOT_SHOW) {
            resource.json?.put("relationshipStatus", null)
        } else {
            resource.json?.put("relationshipStatus", resource.relationshipStatus?.name)
        }

        val lookingForsJsonArr = JSONArray()
        for (lookingFor in resource.lookingFor) {
            lookingForsJsonArr.put(lookingFor.name)
        }
        // The array is always written, even when it is empty, and it replaces any earlier
        // lookingFors value.
        resource.json?.put("lookingFors", lookingForsJsonArr)
    }
}
