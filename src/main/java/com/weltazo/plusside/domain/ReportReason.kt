/*
 * Reasons a report can give, each paired with its display label.
 */
package com.weltazo.plusside.domain

enum class ReportReason(val description: String) {
    SPAM("Spam"),
    OFFENSIVE("Offensive"),
    IMPERSONATION("Impersonation"),
    COMMERCIAL("Commercial"),
    UNDERAGE("Underage"),
    OTHER("Other")
}
