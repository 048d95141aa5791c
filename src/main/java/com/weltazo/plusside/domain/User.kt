/*
 * Account resource with credentials and two gender flags, both true by default.
 */
package com.weltazo.plusside.domain

class User : BaseIdentifiableResource() {
    var username: String? = null
    var password: String? = null
    var profileMale: Boolean = true
    var profilePrefersMale: Boolean = true
}
