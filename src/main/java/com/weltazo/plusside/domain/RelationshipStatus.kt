/*
 * Relationship status options with display labels; DO_NOT_SHOW is selectable, not null.
 */
package com.weltazo.plusside.domain

enum class RelationshipStatus(val description: String) {
    DO_NOT_SHOW("Don't Show"),
    SINGLE("Single"),
    DATING("Dating"),
    OPEN_RELATIONSHIP("Open Relationship"),
    RELATIONSHIP("Relationship")
}
