/*
 * Looks up one user's profile. It queries the signed-in user's "profiles" link with otherUserId,
 * then passes the first entry of the parsed list to the completion callback, or calls failed if
 * the request fails.
 */
package com.weltazo.plusside.profiles

import com.google.common.collect.ImmutableMultimap
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.domain.ResourceList
import com.weltazo.plusside.parsing.ProfileParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient

object ProfileLoader {

    var profileListParser = ResourceListParser(ProfileParser())

    fun loadProfile(userId:Long, failed:() -> Unit, completion:(Profile) -> Unit) {
        val queryParams = ImmutableMultimap.Builder<String, String>()
                .put("otherUserId", userId.toString())
                .build()

        // Requires a signed-in user whose links include "profiles"; otherwise the !! throws before
        // any request is sent.
        val profilesUrl = Authentication.user?.links?.get("profiles")!!

        RestClient.getResourceAsync<ResourceList<Profile>>(profilesUrl, queryParams, profileListParser,
                { failed() },
                { completion(it!!.resources[0]) })
    }

}
