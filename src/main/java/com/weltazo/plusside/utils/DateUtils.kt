/*
 * Formats a past timestamp as a short relative span such as "5 m ago".
 */
package com.weltazo.plusside.utils

object DateUtils {
    
    fun formatTimeAgo(timeMillis: Long): String {
        // With a one-second minimum resolution, spans under a minute still come out in seconds;
        // each replaceFirst changes only the first match, so "5 minutes ago" becomes "5 m ago".
        val formatted = android.text.format.DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), 1000L).toString()
        return formatted
            .replaceFirst("seconds".toRegex(), "s")
            .replaceFirst("minutes".toRegex(), "m")
            .replaceFirst("hours".toRegex(), "h")
            .replaceFirst("days".toRegex(), "d")
            .replaceFirst("weeks".toRegex(), "w")
            .replaceFirst("months".toRegex(), "m")
            .replaceFirst("years".toRegex(), "y")
    }
    
}
