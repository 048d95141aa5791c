/*
 * Profile ethnicity options, each with a display label; DO_NOT_SHOW is a selectable value,
 * distinct from a null ethnicity.
 */
package com.weltazo.plusside.domain

enum class Ethnicity(val description: String) {
    DO_NOT_SHOW("Don't Show"),
    ASIAN("Asian"),
    BLACK("Black"),
    LATINO("Latino"),
    MIDDLE_EASTERN("Middle Eastern"),
    MIXED("Mixed"),
    NATIVE_AMERICAN("Native American"),
    SOUTH_ASIAN("South Asian"),
    WHITE("White"),
    OTHER("Other")
}
