/*
 * Holds the signed-in user and credentials process-wide; authenticated means user is set.
 */
package com.weltazo.plusside.rest

import com.weltazo.plusside.domain.User

object Authentication {

    var user: User? = null

    var username: String? = null
    var password: String? = null

    fun isAuthenticated(): Boolean = user != null
}
