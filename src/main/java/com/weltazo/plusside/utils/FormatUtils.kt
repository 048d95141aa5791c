/*
 * Turns profile fields and enum values into display text: distances in metres or kilometres, a
 * comma-joined stats line, and each enum through its description.
 */
package com.weltazo.plusside.utils

import com.google.common.base.Joiner
import com.weltazo.plusside.domain.Ethnicity
import com.weltazo.plusside.domain.LookingFor
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.domain.RelationshipStatus
import com.weltazo.plusside.domain.ReportReason
import com.weltazo.plusside.domain.Role

object FormatUtils {

    /**
     * Below 1 km the metres are truncated, so 0.3456 gives "345 m"; otherwise one decimal is kept,
     * so 2.34 gives "2.3 km", with the decimal separator taken from the default locale.
     */
    fun format(distanceKm: Double): String {

        return if (distanceKm < 1)
            String.format("%d m", (1000 * distanceKm).toInt())
        else
            String.format("%.1f km", distanceKm)
    }

    fun formatStats(profile: Profile): String {

        val stats = ArrayList<String>()

        // Stats are added as role, height, weight, relationship status, ethnicity; null fields are
        // skipped, so a profile with none of them gives an empty string.
        profile.role?.run { stats.add(format(this)) }

        profile.heightCm?.run { stats.add(String.format("%dcm", this)) }
        profile.weightKg?.run { stats.add(String.format("%dkg", this)) }

        profile.relationshipStatus?.run { stats.add(format(this)) }
        profile.ethnicity?.run { stats.add(format(this)) }

        return Joiner.on(", ").join(stats).toString()
    }

    fun format(lookingFors: ArrayList<LookingFor>): String {

        // The items are joined with the default ", " separator, and an empty list gives an empty
        // string.
        return lookingFors.map { format(it) }.joinToString()
    }

    fun format(role: Role): String {

        return role.description
    }

    fun format(ethnicity: Ethnicity): String {

        return ethnicity.description
    }

    fun format(relationshipStatus: RelationshipStatus): String {

        return relationshipStatus.description
    }

    fun format(lookingFor: LookingFor): String {

        return lookingFor.description
    }

    fun format(reportReason: ReportReason): String {

        return reportReason.description
    }
}
