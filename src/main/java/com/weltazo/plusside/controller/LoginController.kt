/*
 * Handles login and sign-up against the user endpoint and keeps the outcome in Authentication.
 * login sets the username and password before requesting /me, and clears them on any error. signUp
 * posts a new user. On success it sets the credentials and replaces the stored Realm Credentials
 * with the new pair. Results reach the caller only through the given handlers or through alerts.
 */
package com.weltazo.plusside.controller

import android.content.Context

import com.weltazo.plusside.domain.User
import com.weltazo.plusside.parsing.UserParser
import com.weltazo.plusside.realm.Credentials
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.HttpException
import com.weltazo.plusside.rest.RestClient
import com.weltazo.plusside.utils.AlertUtils

import io.realm.Realm

object LoginController {

    // The JVM system property plusside.bootstrapUrl points the app at another server.
    val BOOTSTRAP_URL = System.getProperty("plusside.bootstrapUrl", "http://203.0.113.5:9080/users")

    /**
     * login uses this shared parser; signUp creates its own.
     */
    val userParser = UserParser()

    fun login(context: Context, username: String, password: String,
              invalidCredentialsHandler: () -> Unit, successHandler: () -> Unit) {
        Authentication.username = username
        Authentication.password = password
        // user stays null until the success handler runs, so a user from an earlier login is not
        // left in place while the request is pending.
        Authentication.user = null
        val url = BOOTSTRAP_URL + "/me"
        RestClient.getResourceAsync(url, null, userParser,
                {error ->
                    Authentication.username = null
                    Authentication.password = null
                    // An HttpException is treated as rejected credentials. Any other error is
                    // treated as a connection problem, and the alert offers a retry.
                    if (error is HttpException) {
                        invalidCredentialsHandler()
                    } else {
                        AlertUtils.showTextAlert(context, "", "Failed to login. Please check your internet", "Try Again") {
                            // The retry calls login again with the same arguments, so the whole
                            // sequence runs again, including setting Authentication.
                            login(context, username, password, invalidCredentialsHandler, successHandler)
                        }
                    }
                },{ user: User? ->
                    Authentication.user = user
                    successHandler()
                })
    }

    fun signUp(context: Context, username: String, password: String, male: Boolean, prefersMale: Boolean, successHandler: () -> Unit) {
        val userParser = UserParser()
        // Starts from the parser's prototype User and fills in the sign-up fields before posting
        // it to the base URL.
        val user = userParser.prototypeInstance()
        user.username = username
        user.password = password
        user.profileMale = male
        user.profilePrefersMale = prefersMale
        RestClient.postResourceAsync(BOOTSTRAP_URL, null, user, userParser,
                {error ->
                    if (error is HttpException) {
                        val status = error.status
                        // For example, status 401, 403 or 412 all show the existing-username
                        // message, and a status such as 500 falls through to the connection
                        // message.
                        when (status) {
                            401, 403 -> AlertUtils.showTextAlert(context, "", "A user with this username already exists. Enter the correct password, or use a different username to sign up")
                            412 -> AlertUtils.showTextAlert(context, "", "A user with this username already exists. Enter the correct password, or use a different username to sign up")
                            else -> AlertUtils.showTextAlert(context, "", "Failed to sign up.  Please check your internet and try again")
                        }
                    } else {
                        AlertUtils.showTextAlert(context, "", "Failed to sign up.  Please check your internet and try again")
                    }
                },{ upserted: User? ->
                    Authentication.username = username
                    Authentication.password = password
                    Authentication.user = upserted
                    val credentials = Credentials()
                    credentials.username = Authentication.username
                    credentials.password = Authentication.password
                    Realm.getDefaultInstance().use { realm ->
                        realm.beginTransaction()
                        // Deleting every Credentials row before copying in the new one, inside a
                        // single transaction, leaves exactly one stored pair.
                        realm.delete(Credentials::class.java)
                        realm.copyToRealm(credentials)
                        realm.commitTransaction()
                    }
                    successHandler()
                })
    }
}
