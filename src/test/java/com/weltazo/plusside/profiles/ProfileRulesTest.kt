/*
 * Checks on Robolectric the rules the profile screens rest on: FormatUtils text for distances,
 * stats and looking-for lists, ProfileParser reading and writing profile JSON, and a Profile
 * surviving Java serialization. The second test runs screens inside Host.serverDown, which returns
 * its block's value. It expects a failed favourite to revert, a failed block to alert and leave
 * the screen open, and a failed grid load to keep its progress bar until a retry succeeds after
 * the block ends.
 */
package com.weltazo.plusside.profiles

import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.PopupMenu
import android.view.View
import com.weltazo.plusside.*
import com.weltazo.plusside.domain.*
import com.weltazo.plusside.parsing.ProfileParser
import com.weltazo.plusside.utils.FormatUtils
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.*
import java.time.Duration

/** The rules the profile jobs rest on: formatting, parsing, a profile passed as an extra, failed requests. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {

    @Test
    fun formatAndParseRules() {
        // Under 1 km the distance is whole metres with the fraction dropped, so 0.4567 km is 456.7
        // m, shown as 456 m; from 1 km on it is km to one decimal, so 2.36 shows as 2.4 km.
        assertEquals(listOf("456 m", "1.0 km", "2.4 km"), listOf(0.4567, 1.0, 2.36).map { FormatUtils.format(it) })
        assertEquals("", FormatUtils.formatStats(Profile()))
        // Set stats join with comma and space in the order role, weight in kg, relationship
        // status, ethnicity.
        assertEquals("Vers-Top, 75kg, Open Relationship, South Asian", FormatUtils.formatStats(Profile().apply {
            role = Role.VERS_TOP; weightKg = 75; relationshipStatus = RelationshipStatus.OPEN_RELATIONSHIP; ethnicity = Ethnicity.SOUTH_ASIAN }))
        assertEquals("" to "Casual, Friends", FormatUtils.format(arrayListOf()) to FormatUtils.format(arrayListOf(LookingFor.CASUAL, LookingFor.FRIENDS)))

        val parser = ProfileParser()
        val profile = parser.parseResource(JSONObject("""{"id":7,"usrId":3,"displayName":"Sam","age":null,"distanceKm":1.5,
            "ethnicity":null,"role":"BOTTOM","lookingFors":["CASUAL","FRIENDS"],"_links":{"self":{"href":"http://h/profiles/7?x=1"}}}"""))
        // usrId becomes userId, a JSON null age stays null, the absent favourite is false, and the
        // self href loses its ?x=1 query.
        assertEquals(listOf(7L, 3L, "Sam", null, 1.5, false, null, Role.BOTTOM, listOf(LookingFor.CASUAL, LookingFor.FRIENDS), "http://h/profiles/7"),
                listOf(profile.id, profile.userId, profile.displayName, profile.age, profile.distanceKm, profile.favourite,
                        profile.ethnicity, profile.role, profile.lookingFor, profile.links["self"]))
        // A body without usrId throws NullPointerException; the next one, with usrId but no
        // lookingFors, gets an empty list.
        assertThrows(NullPointerException::class.java) { parser.parseResource(JSONObject("""{"lookingFors":[]}""")) }
        assertEquals(listOf<LookingFor>(), parser.parseResource(JSONObject("""{"usrId":3}""")).lookingFor)

        // Role DO_NOT_SHOW is left out of the marshalled JSON, as has("role") being false below
        // shows.
        profile.role = Role.DO_NOT_SHOW
        profile.ethnicity = Ethnicity.ASIAN
        profile.lookingFor = arrayListOf(LookingFor.CHAT)
        val json = parser.marshalResource(profile)
        assertEquals(listOf(false, "ASIAN", "[\"CHAT\"]", 3L), listOf(json.has("role"), json.getString("ethnicity"), json.getJSONArray("lookingFors").toString(), json.getLong("usrId")))

        // ProfilesActivity hands the profile to ProfileActivity as a Serializable extra
        fun copyOf(profile: Profile) = ObjectInputStream(ByteArrayInputStream(
                ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(profile) }.toByteArray())).readObject() as Profile
        // The copy's json reads ethnicity ASIAN, the value marshalled above rather than the parsed
        // null, so json travels with the serialized profile.
        val copy = copyOf(profile)
        assertEquals(listOf(7L, 3L, "Sam", listOf(LookingFor.CHAT), "http://h/profiles/7", "ASIAN"),
                listOf(copy.id, copy.userId, copy.displayName, copy.lookingFor, copy.links["self"], copy.json!!.getString("ethnicity")))
        // A profile built here has no JSON yet.
        assertNull(copyOf(Profile()).json)
    }

    @Test
    fun failedRequestsRevertAlertOrRetry() {
        val other = Host.signUp()
        Host.signUp()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, Intent().putExtra(ProfileActivity.USER_ID_KEY, other.id)).setup().get()
        // The profile loads while the server is up, so the failures below come only from requests
        // made inside serverDown.
        Host.idleUntil { profile.profile != null }
        val grid = Host.serverDown {
            // The favourite flag flips to true at the click and back to false once the failed
            // request answers.
            profile.findViewById<View>(R.id.profile_favouriteButton).performClick()
            assertTrue(profile.isFavourite)
            Host.idleUntil { !profile.isFavourite }

            fun menuItem(screen: ProfileActivity, id: Int) =
                    PopupMenu(screen, screen.findViewById(R.id.profileImageView)).apply { inflate(R.menu.report_block_menu) }.menu.findItem(id)
            // A screen whose profile has not loaded ignores the menu and a block broadcast.
            val loading = Robolectric.buildActivity(ProfileActivity::class.java, Intent().putExtra(ProfileActivity.USER_ID_KEY, other.id)).setup().get()
            // This screen is built with the server down, so its profile never loads; block, report
            // and a block broadcast for user id -1 must all leave it open.
            listOf(R.id.profile_block, R.id.profile_report).forEach { loading.onMenuItemClick(menuItem(loading, it)) }
            LocalBroadcastManager.getInstance(loading).sendBroadcast(Intent(BlockController.PROFILE_BLOCKED_INTENT).putExtra(BlockController.BLOCKED_USER_ID_KEY, -1L))
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(loading.isFinishing)

            profile.onMenuItemClick(menuItem(profile, R.id.profile_block))
            Host.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals("A network error occurred. Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            assertFalse(profile.isFinishing)

            val grid = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
            grid.refresh()
            // The failed grid load is logged under REST_EXCEPTION for a URL ending in /profiles,
            // and the progress bar stays visible.
            Host.idleUntil { ShadowLog.getLogsForTag("REST_EXCEPTION").any { it.msg.endsWith("/profiles") } }
            assertEquals(View.VISIBLE, grid.findViewById<View>(R.id.profiles_progressBar).visibility)
            grid
        }
        // After serverDown ends, five seconds on the main looper run the grid's delayed retry,
        // which now succeeds and hides the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Host.idleUntil { grid.findViewById<View>(R.id.profiles_progressBar).visibility == View.GONE }
    }
}
