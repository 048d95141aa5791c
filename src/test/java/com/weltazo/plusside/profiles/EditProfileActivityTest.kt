/*
 * Tests EditProfileActivity through the screens around it. ProfilesActivity and ProfileActivity
 * open it for a result, picker dialogs and LookingForActivity feed it values, and a chooser
 * answered with a red bitmap gives it a photo. follow picks up the started activity and builds it
 * from the same intent, so each result can be handed back with receiveResult. ownProfile reads the
 * profile from the server to check what was actually saved. Saving is expected to send the profile
 * first and then upload images, with each failing step alerting and keeping the editor open.
 */
package com.weltazo.plusside.profiles

import android.Manifest.permission.*
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.ResolveInfo
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.weltazo.plusside.Host
import com.weltazo.plusside.R
import com.weltazo.plusside.domain.*
import com.weltazo.plusside.domain.LookingFor.*
import com.weltazo.plusside.parsing.ProfileParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // Reads the activity that from last started for a result, checks its class and builds it from
    // that same intent. Callers keep the intent to hand the result back.
    private fun <T : Activity> follow(from: Activity, type: Class<T>): Pair<Intent, T> {
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(type.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    // Fetches the signed-in user's profile synchronously through the profiles link and takes the
    // first resource. It reflects what the server stored, not what the editor shows.
    private fun ownProfile(): Profile = RestClient.getResourceSync(Authentication.user!!.links["profiles"]!!,
            null, ResourceListParser(ProfileParser())).resources[0]

    /** Taps the edit button of the own ProfileActivity; returns its intent and the editor. */
    private fun openEditor(profileActivity: Activity): Pair<Intent, EditProfileActivity> {
        val editLayout = profileActivity.findViewById<ViewGroup>(R.id.profile_editProfileLayout)
        // The edit row is expected visible only on the user's own profile, so this checks the
        // right profile was opened.
        assertEquals(View.VISIBLE, editLayout.visibility)
        editLayout.getChildAt(0).performClick()
        return follow(profileActivity, EditProfileActivity::class.java)
    }

    // Builds the editor straight from a profile extra, for tests that need none of the screens in
    // front of it.
    private fun editor(profile: Profile) = Robolectric.buildActivity(EditProfileActivity::class.java,
            Intent().putExtra(EditProfileActivity.PROFILE_KEY, profile)).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // The id names the value label, and its parent is the tappable row.
    private fun tapRow(activity: Activity, id: Int) = (activity.findViewById<View>(id).parent as View).performClick()

    /** Taps a picker row and sets its picker to index. */
    private fun pick(activity: Activity, rowValueId: Int, index: Int) {
        tapRow(activity, rowValueId)
        val dialog = ShadowDialog.getLatestDialog()
        // Setting the picker and pressing set applies the index as if the user had chosen it.
        dialog.findViewById<NumberPicker>(R.id.numberPicker).value = index
        dialog.findViewById<View>(R.id.setButton).performClick()
    }

    private fun confirm(edit: EditProfileActivity): Profile {
        edit.findViewById<View>(R.id.actionBar_okButton).performClick()
        // Saving is asynchronous, and the editor finishes only once the save has gone through.
        Host.settle { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        return shadowOf(edit).resultIntent.getSerializableExtra(EditProfileActivity.PROFILE_KEY) as Profile
    }

    /** The host's part: both permissions held, a chooser, and a camera answering with a red photo. */
    private fun takePhoto(edit: EditProfileActivity, width: Int, height: Int) {
        // With both permissions already held, tapping the image goes straight to the chooser.
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), chooser)
        edit.findViewById<View>(R.id.editProfile_profileImageView).performClick()
        val started = shadowOf(edit).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        val photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The camera's answer is the bitmap in the data extra.
        shadowOf(edit).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("data", photo))
    }

    // This is the same mask as the photo library tests use: top two bits per channel, so
    // compression drift still counts as red.
    private fun isRed(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap
            ?.let { it.getPixel(it.width / 2, it.height / 2) and 0xC0C0C0 == Color.RED and 0xC0C0C0 } ?: false

    @Test
    fun editOwnProfileFromTheGrid() {
        Host.signUp()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.34; longitude = -6.26 }
        // The grid opens with location permission and a last known fix, and its first cell is
        // expected to be the own profile, which openEditor's visible edit row confirms.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val grid = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        val cells = grid.findViewById<RecyclerView>(R.id.recyclerView)
        Host.settle { cells.findViewHolderForAdapterPosition(0) != null }
        cells.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val (profileIntent, profileActivity) = follow(grid, ProfileActivity::class.java)
        val (editIntent, edit) = openEditor(profileActivity)

        edit.findViewById<EditText>(R.id.editProfile_displayName_editText).setText("Sam")
        edit.findViewById<EditText>(R.id.editProfile_description_editText).setText("Likes hills")
        // Picker indexes map to values by offset: age index 12 is 29, height 81 is 180cm and
        // weight 36 is 75kg. Role 2, status 1 and ethnicity 3 show as Versatile, Single and
        // Latino.
        pick(edit, R.id.editProfile_age_textView, 12)
        pick(edit, R.id.editProfile_height_textView, 81)
        pick(edit, R.id.editProfile_weight_textView, 36)
        pick(edit, R.id.editProfile_role_textView, 2)
        pick(edit, R.id.editProfile_relationshipStatus_textView, 1)
        pick(edit, R.id.editProfile_ethnicity_textView, 3)
        confirm(edit)
        shadowOf(profileActivity).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // The stats line joins role, height, weight, status and ethnicity in that order.
        assertEquals(listOf("Sam", "Likes hills", "29", "Versatile, 180cm, 75kg, Single, Latino"), listOf(R.id.displayNameTextView,
                R.id.descriptionTextView, R.id.ageTextView, R.id.statsTextView).map { text(profileActivity, it) })

        // Going back returns the updated profile to the grid, whose first cell then shows the new
        // name.
        profileActivity.onBackPressed()
        shadowOf(grid).receiveResult(profileIntent, shadowOf(profileActivity).resultCode, shadowOf(profileActivity).resultIntent)
        Host.settle { cells.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.profiles_displayName)?.text.toString() == "Sam" }
    }

    @Test
    fun lookingForTicksToggleAndAreSaved() {
        Host.signUp()
        val ticks = mapOf(CHAT to R.id.lookingFor_chat_tickImageView, DATES to R.id.lookingFor_dates_tickImageView,
                FRIENDS to R.id.lookingFor_friends_tickImageView, CASUAL to R.id.lookingFor_casual_tickImageView,
                RELATIONSHIP to R.id.lookingFor_relationship_tickImageView)
        val ticked = { a: Activity -> ticks.filterValues { a.findViewById<View>(it).visibility == View.VISIBLE }.keys }
        val edit = editor(ownProfile())
        tapRow(edit, R.id.editProfile_lookingFor_textView)
        val (intent, lookingFor) = follow(edit, LookingForActivity::class.java)
        assertEquals(setOf<LookingFor>(), ticked(lookingFor))
        // Each tap toggles a tick. CHAT is tapped twice and ends unticked, leaving CASUAL and
        // DATES.
        listOf(CHAT, CASUAL, DATES, CHAT).forEach { tapRow(lookingFor, ticks[it]!!) }
        assertEquals(setOf(CASUAL, DATES), ticked(lookingFor))
        lookingFor.onBackPressed()
        shadowOf(edit).receiveResult(intent, shadowOf(lookingFor).resultCode, shadowOf(lookingFor).resultIntent)
        // The label's order is not fixed, so it is compared as a set.
        assertEquals(setOf("Casual", "Dates"), text(edit, R.id.editProfile_lookingFor_textView).split(", ").toSet())
        confirm(edit)
        assertEquals(setOf(CASUAL, DATES), ownProfile().lookingFor.toSet())

        // A fresh editor on the saved profile opens LookingForActivity with the saved ticks
        // already set.
        val again = editor(ownProfile())
        tapRow(again, R.id.editProfile_lookingFor_textView)
        assertEquals(setOf(CASUAL, DATES), ticked(follow(again, LookingForActivity::class.java).second))
    }

    @Test
    fun profilePictureIsUploadedAndShown() {
        Host.signUp()
        val profileActivity = Robolectric.buildActivity(ProfileActivity::class.java,
                Intent().putExtra(ProfileActivity.PROFILE_KEY, ownProfile())).setup().get()
        val (editIntent, edit) = openEditor(profileActivity)
        edit.findViewById<View>(R.id.editProfile_profileImageView).performClick()
        // Without the permissions, the first tap asks for CAMERA and READ_EXTERNAL_STORAGE
        // together.
        val asked = shadowOf(edit).lastRequestedPermission
        assertEquals(listOf(CAMERA, READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Refusing both shows the permission toast instead of opening the chooser.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(edit.getString(R.string.editProfile_photoPermissionRequired), ShadowToast.getTextOfLatestToast())
        shadowOf(edit).nextStartedActivityForResult // the host's permission screen

        takePhoto(edit, 2000, 1500)
        val saved = confirm(edit)
        // A 2000×1500 photo is expected as 1333×1000 full and 399×300 thumbnail. These are the
        // same sizes as the 1600×1200 library photo, since both are 4:3.
        assertEquals(listOf(1333, 1000, 399, 300), Host.imageSize(saved.fullSizeUrl!!) + Host.imageSize(saved.thumbnailUrl!!))
        // The server's profile holds the same two URLs the editor returned.
        assertEquals(listOf(saved.fullSizeUrl, saved.thumbnailUrl), ownProfile().let { listOf(it.fullSizeUrl, it.thumbnailUrl) })
        shadowOf(profileActivity).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        // ProfileActivity loads and shows the new image once the result comes back.
        Host.settle { isRed(profileActivity.findViewById(R.id.profileImageView)) }
    }

    @Test
    fun pickerIndexesMapToValuesAndZeroClears() {
        Host.signUp()
        val rows = listOf(R.id.editProfile_age_textView, R.id.editProfile_height_textView, R.id.editProfile_weight_textView,
                R.id.editProfile_ethnicity_textView, R.id.editProfile_role_textView, R.id.editProfile_relationshipStatus_textView)
        val values = { p: Profile -> listOf(p.age, p.heightCm, p.weightKg, p.ethnicity, p.role, p.relationshipStatus) }
        val edit = editor(ownProfile())
        // These are the highest indexes tried. Age 83 is 100, height 121 is 220 and weight 111 is
        // 150, matching offsets of 17, 99 and 39.
        rows.zip(listOf(83, 121, 111, 9, 5, 4)).forEach { (row, index) -> pick(edit, row, index) }
        assertEquals("150kg", text(edit, R.id.editProfile_weight_textView))
        val top = confirm(edit)
        assertEquals(listOf(100, 220, 150, Ethnicity.OTHER, Role.VERS_BOTTOM, RelationshipStatus.RELATIONSHIP), values(top))

        val again = editor(top)
        // A new editor loads the saved values back into its labels.
        assertEquals("100", text(again, R.id.editProfile_age_textView))
        // Index 0 clears age, ethnicity, role and status to null, shown as Don't Show. Height and
        // weight are set to index 1, giving 100 and 40.
        rows.zip(listOf(0, 1, 1, 0, 0, 0)).forEach { (row, index) -> pick(again, row, index) }
        assertEquals(listOf("Don't Show", "Don't Show"), listOf(text(again, rows[0]), text(again, rows[5])))
        assertEquals(listOf(null, 100, 40, null, null, null), values(confirm(again)))
    }

    @Test
    fun cancelKeepsAndFailedStepsAlert() {
        Host.signUp()
        val edit = editor(ownProfile())
        edit.findViewById<EditText>(R.id.editProfile_displayName_editText).setText("Kim")
        // Two editors are open on the same profile: the cancelled one must save nothing, and the
        // other saves later.
        val cancelled = editor(ownProfile())
        cancelled.findViewById<EditText>(R.id.editProfile_displayName_editText).setText("Never")
        cancelled.findViewById<View>(R.id.actionBar_cancelButton).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
        // Failing the first request, the profile save, alerts with Failed to save.
        Host.failingRequest(1) {
            edit.findViewById<View>(R.id.actionBar_okButton).performClick()
            assertEquals("Failed to save: Please check your internet and try again", Host.awaitAlert())
        }
        // Neither the cancelled edit nor the failed save changed the server's display name.
        assertNull(ownProfile().displayName)

        // The profile is saved, then the full image's upload is the step that fails.
        takePhoto(edit, 600, 400)
        Host.failingRequest(3) {
            edit.findViewById<View>(R.id.actionBar_okButton).performClick()
            assertEquals("Failed to upload image: Please check your internet and try again", Host.awaitAlert())
        }
        // The failed upload keeps the editor open, while the profile saved before it already holds
        // Kim and still has no thumbnail.
        assertFalse(edit.isFinishing)
        assertEquals(listOf("Kim", null), ownProfile().let { listOf(it.displayName, it.thumbnailUrl) })
    }
}
