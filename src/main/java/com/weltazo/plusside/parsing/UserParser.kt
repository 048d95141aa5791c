/*
 * Maps a User to and from JSON. Reading takes only the username. Writing adds the username,
 * password and both profile gender flags to the user's existing JSON object.
 */
package com.weltazo.plusside.parsing

import com.weltazo.plusside.domain.User
import org.json.JSONObject

class UserParser : BaseIdentifiableResourceParser<User>() {

    override fun constructResource() = User()

    override fun extractResourceProperties(resource: User, json: JSONObject) {
        resource.username = json.optString("username")
    }

    override fun writeResourcePropertiesToJson(resource: User) {
        // Nothing is written if resource.json is null.
        resource.json?.put("username", resource.username)
        resource.json?.put("password", resource.password)
        resource.json?.put("profileMale", resource.profileMale)
        resource.json?.put("profilePrefersMale", resource.profilePrefersMale)
    }
}
