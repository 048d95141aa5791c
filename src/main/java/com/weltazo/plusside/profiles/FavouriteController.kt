/*
 * Adds or removes a profile from the current user's favourites. Each call posts the profile id as
 * the form field profile_id to the matching link in the authenticated user's links. Both calls are
 * asynchronous and report only through failedHandler or completionHandler, and the exception is
 * dropped.
 */
package com.weltazo.plusside.profiles

import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient

object FavouriteController {
    fun addFavourite(profile: Profile,
                     failedHandler: () -> Unit,
                     completionHandler: () -> Unit) {
        val formParams = linkedMapOf<String, String>(
                Pair("profile_id", profile.id.toString()))
        val user = Authentication.user
        // Throws at once if no user is signed in or the link is absent, instead of calling
        // failedHandler.
        RestClient.postFormParamsAsync(user?.links!!["addFavouriteRequest"]!!,
                null,
                formParams,
                { e: Exception -> failedHandler() },
                { completionHandler() })
    }

    fun deleteFavourite(profile: Profile,
                        failedHandler: () -> Unit,
                        completionHandler: () -> Unit) {
        val formParams = linkedMapOf<String, String>(
                Pair("profile_id", profile.id.toString()))
        val user = Authentication.user
        RestClient.postFormParamsAsync(user?.links!!["deleteFavouriteRequest"]!!,
                null,
                formParams,
                { e: Exception -> failedHandler() },
                { completionHandler() })
    }
}
