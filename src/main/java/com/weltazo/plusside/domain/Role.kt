/*
 * Profile role options with display labels; DO_NOT_SHOW is selectable, not null.
 */
package com.weltazo.plusside.domain

enum class Role(val description: String) {
    DO_NOT_SHOW("Don't Show"),
    TOP("Top"),
    VERSATILE("Versatile"),
    BOTTOM("Bottom"),
    VERS_TOP("Vers-Top"),
    VERS_BOTTOM("Vers-Bottom")
}
