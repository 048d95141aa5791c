/*
 * Exercises LoginActivity's two entry paths against the Host server: a sign-up form checked field
 * by field, and automatic sign-in from the Credentials row kept in Realm. Each test first settles
 * the stored credentials, through Host.signUp or storeCredentials, and then builds the activity,
 * because the activity reads them during setup. Success shows as Authentication.user being set and
 * ProfilesActivity being started. Failure shows as an alert or the sign-up layout appearing.
 */
package com.weltazo.plusside.login

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.weltazo.plusside.Host
import com.weltazo.plusside.R
import com.weltazo.plusside.profiles.ProfilesActivity
import com.weltazo.plusside.realm.Credentials
import com.weltazo.plusside.rest.Authentication
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() {
        Host.startServer()
        // Authentication.user outlives a single test, so it is cleared to start every test signed
        // out.
        Authentication.user = null
    }

    private fun fillAndSignUp(activity: LoginActivity, username: String, password: String, terms: Boolean) {
        activity.findViewById<CheckBox>(R.id.login_termsCheckBox).isChecked = terms
        activity.findViewById<EditText>(R.id.login_usernameEditText).setText(username)
        activity.findViewById<EditText>(R.id.login_passwordEditText).setText(password)
        // Tapping sign up runs the form checks on whatever the three fields and the checkbox now
        // hold.
        activity.findViewById<View>(R.id.signUpButton).performClick()
    }

    private fun latestAlertMessage(): String =
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** Replaces the Credentials row that Host.signUp stored (none when username is null). */
    private fun storeCredentials(username: String?, password: String?) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Deleting every row first leaves at most one Credentials object, the one the
                // activity will read on start.
                realm.delete(Credentials::class.java)
                // This return only leaves the lambda, so the transaction still commits with the
                // table empty.
                if (username == null) return@executeTransaction
                val credentials = Credentials()
                credentials.username = username
                credentials.password = password
                realm.copyToRealm(credentials)
            }
        }
    }

    @Test
    fun signUpStoresCredentialsAndOpensProfiles() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // nanoTime keeps the username unique, so it cannot clash with an account already on the
        // server.
        val username = "signup" + System.nanoTime()
        activity.findViewById<View>(R.id.login_femaleRadioButton).performClick()
        fillAndSignUp(activity, username, Host.PASSWORD, true)

        // Sign-up completes asynchronously, so the test waits for the signed-in user rather than
        // sleeping a fixed time.
        Host.idleUntil { Authentication.user != null }
        assertEquals(username, Authentication.user!!.username)
        Realm.getDefaultInstance().use { realm ->
            val credentials = realm.where(Credentials::class.java).findAll()
            // Exactly one Credentials row holds the new username and password, ready for the next
            // launch to sign in.
            assertEquals(1, credentials.size)
            assertEquals(username, credentials[0].username)
            assertEquals(Host.PASSWORD, credentials[0].password)
        }
        assertEquals(ProfilesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedCredentialsSignInAndOpenProfiles() {
        val user = Host.signUp()
        Authentication.user = null
        storeCredentials(user.username!!, Host.PASSWORD)

        // The activity signs in by itself from the stored row during setup, with no taps.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Host.idleUntil { Authentication.user != null }
        assertEquals(user.id, Authentication.user!!.id)
        assertEquals(ProfilesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // After an automatic sign-in, the sign-up form stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_signUpLayout).visibility)
    }

    @Test
    fun signUpFormChecksAlertInOrder() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Checks run in this order: terms, then user name, then password length, and each failing
        // check stops the later ones. So the unticked box wins over the empty name, and the
        // five-letter password only fails once a name is filled in.
        fillAndSignUp(activity, "", "short", false)
        assertEquals("You must read and agree to the terms and conditions before signing up", latestAlertMessage())
        fillAndSignUp(activity, "", "short", true)
        assertEquals("Please enter a user name", latestAlertMessage())
        fillAndSignUp(activity, "someone", "short", true)
        assertEquals("Please enter a password with at least 7 characters", latestAlertMessage())
        // Draining all pending work and still finding no user shows that no failed check sent a
        // request.
        Host.idleUntil { true }
        assertNull(Authentication.user)
    }

    @Test
    fun takenUsernameAlerts() {
        val taken = Host.signUp().username!!
        Authentication.user = null
        // Emptying Credentials makes the activity show the form instead of signing the taken user
        // back in.
        storeCredentials(null, null)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fillAndSignUp(activity, taken, Host.PASSWORD, true)
        // The server's refusal arrives asynchronously, so the test waits for the alert before
        // reading it.
        Host.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("A user with this username already exists. Enter the correct password, or use a different username to sign up", latestAlertMessage())
        assertNull(Authentication.user)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun refusedCredentialsShowSignUp() {
        val user = Host.signUp()
        Authentication.user = null
        // A stored password the server refuses drops the activity back to sign-up and clears both
        // the user and the username.
        storeCredentials(user.username!!, "wrongpassword")

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Host.idleUntil { activity.findViewById<View>(R.id.login_signUpLayout).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signUpButton).visibility)
        assertNull(Authentication.user)
        assertNull(Authentication.username)
    }

    @Test
    fun silentServerOffersTryAgain() {
        val user = Host.signUp()
        Authentication.user = null
        storeCredentials(user.username!!, Host.PASSWORD)
        // Host.serverDown returns its block's value, here the dialog's negative button. The later
        // sign-in shows the server is reachable again after the block.
        val tryAgain = Host.serverDown {
            Robolectric.buildActivity(LoginActivity::class.java).setup()
            Host.idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals("Failed to login. Please check your internet", latestAlertMessage())
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
        }
        assertEquals("Try Again", (tryAgain as TextView).text.toString())
        // Tapping Try Again retries with the same stored credentials, which now succeeds.
        tryAgain.performClick()
        Host.idleUntil { Authentication.user != null }
        assertEquals(user.id, Authentication.user!!.id)
    }
}
