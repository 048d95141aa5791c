/*
 * Resource wrapping a list of one BaseResource subtype, empty by default.
 */
package com.weltazo.plusside.domain

class ResourceList<R : BaseResource> : BaseResource() {
    var resources: ArrayList<R> = ArrayList()
}
