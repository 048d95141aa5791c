/*
 * Options a profile is looking for, each with a display label.
 */
package com.weltazo.plusside.domain

enum class LookingFor(val description: String) {
    CHAT("Chat"),
    DATES("Dates"),
    FRIENDS("Friends"),
    RELATIONSHIP("Relationship"),
    CASUAL("Casual")
}
