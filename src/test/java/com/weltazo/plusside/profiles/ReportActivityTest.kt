/*
 * Walks the report flow from ProfileActivity: the report menu item starts ReportActivity, sending
 * without a reason shows an alert, a reason is chosen in a NumberPicker dialog, and a send posts a
 * reportRequest form and shows a thanks alert. The report screen stays open until that alert's
 * negative button is pressed.
 */
package com.weltazo.plusside.profiles

import android.app.AlertDialog
import android.content.Intent
import android.support.v7.widget.PopupMenu
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.weltazo.plusside.Host
import com.weltazo.plusside.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {

    private fun latestAlertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun reportNeedsReasonThenPostsAndThanks() {
        val other = Host.signUp()
        val me = Host.signUp()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, Intent().putExtra(ProfileActivity.USER_ID_KEY, other.id)).setup().get()
        Host.idleUntil { profile.profile != null }
        // The menu item is taken from a freshly inflated popup menu and passed straight to
        // onMenuItemClick, without showing any popup.
        profile.onMenuItemClick(PopupMenu(profile, profile.findViewById(R.id.profileImageView)).apply { inflate(R.menu.report_block_menu) }.menu.findItem(R.id.profile_report))
        val report = Robolectric.buildActivity(ReportActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        val send = ArrayList<View>().also { report.window.decorView.findViewsWithText(it, report.getString(R.string.report_report), View.FIND_VIEWS_WITH_TEXT) }[0]

        send.performClick()
        assertEquals(report.getString(R.string.report_reasonRequired_text), latestAlertMessage())
        report.findViewById<View>(R.id.report_reportReason_textView).performClick()
        val picker = ShadowDialog.getLatestDialog()
        // Picker value 2 is shown as Impersonation and posted as report_reason IMPERSONATION.
        picker.findViewById<NumberPicker>(R.id.numberPicker).value = 2
        picker.findViewById<View>(R.id.setButton).performClick()
        assertEquals("Impersonation", report.findViewById<TextView>(R.id.report_reportReason_textView).text.toString())
        report.findViewById<EditText>(R.id.report_description_editText).setText("Fake photos")
        send.performClick()

        Host.idleUntil { latestAlertMessage() == "We have received your report, thank you." }
        // The form holds exactly these four fields, with the profile's id rather than the user id.
        assertEquals(mapOf("profile_id" to profile.profile!!.id.toString(), "report_reason" to "IMPERSONATION",
                "report_description" to "Fake photos", "username" to me.username), Host.server.formsPosted("reportRequest").last())
        assertFalse(report.isFinishing)
        // The screen finishes once the thanks alert's negative button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idleUntil { report.isFinishing }
    }
}
