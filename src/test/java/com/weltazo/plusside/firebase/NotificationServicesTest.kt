/*
 * Drives the app's push handling through Robolectric. deliver starts whichever service the
 * manifest matches for a Firebase action and returns the service classes Host then ran.
 * storedTokens and registrations read the two places a device token can be: the Realm table and
 * the forms posted to the server. The token tests expect a refreshed token to wait in Realm until
 * ProfilesActivity registers it and deletes it, with a retry five seconds later when the server is
 * down. The messaging test maps payload keys to the reader services they start.
 */
package com.weltazo.plusside.firebase

import android.Manifest
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import com.weltazo.plusside.Host
import com.weltazo.plusside.conversations.BackgroundDeliveryReportReaderService
import com.weltazo.plusside.conversations.BackgroundMessageReaderService
import com.weltazo.plusside.profiles.ProfilesActivity
import com.weltazo.plusside.realm.UnregisteredDeviceToken
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationServicesTest {
    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.startServer()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Delivers a push event to the service that the manifest registers for it, as Android would. */
    private fun deliver(action: String, vararg extras: Pair<String, String>): List<Class<*>> {
        // Setting the package makes the implicit intent resolve only inside this app, so the
        // service the manifest binds to the action is the one started.
        val intent = Intent(action).setPackage(application.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        application.startService(intent)
        return Host.runStartedServices()
    }

    private fun storedTokens(): List<String?> = Realm.getDefaultInstance().use { realm ->
        realm.where(UnregisteredDeviceToken::class.java).findAll().map { it.deviceToken }
    }

    private fun registrations(user: String) = Host.server.formsPosted("pushNotificationRegistration").filter { it["username"] == user }

    @Test
    fun tokenIsStoredThenRegisteredByProfiles() {
        val user = Host.signUp()
        val token = FirebaseInstanceId.getInstance().token
        deliver("com.google.firebase.INSTANCE_ID_EVENT")
        // The instance-id event on its own leaves the current token stored in Realm, waiting for a
        // signed-in screen to register it.
        assertEquals(listOf(token), storedTokens())

        Robolectric.buildActivity(ProfilesActivity::class.java).setup()
        assertEquals("Welcome!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Registration finishes asynchronously, and the stored token is deleted once the server
        // has taken it, so an empty table marks completion.
        Host.idleUntil { storedTokens().isEmpty() }
        assertEquals(listOf(mapOf("device_token" to token, "os" to "android", "username" to user.username)), registrations(user.username!!))
    }

    @Test
    fun failedRegistrationRetriesAfterFiveSecondsWelcomingOnce() {
        val user = Host.signUp()
        deliver("com.google.firebase.INSTANCE_ID_EVENT")
        Host.serverDown {
            Robolectric.buildActivity(ProfilesActivity::class.java).setup()
            // The pause gives the failing registration time to come back before the looper is
            // drained, so the token is still stored afterwards.
            Thread.sleep(1000)
            Host.idleUntil { true }
        }
        assertEquals(1, storedTokens().size)
        // Advancing the main looper five seconds fires the retry scheduled after the failure, and
        // by now the server is reachable.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Host.idleUntil { storedTokens().isEmpty() }
        assertEquals(1, registrations(user.username!!).size)
        // The retry registers exactly once and does not show the welcome dialog a second time.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size)
    }

    @Test
    fun registrationRetryAfterTheGridIsDestroyedDoesNothing() {
        Host.signUp()
        deliver("com.google.firebase.INSTANCE_ID_EVENT")
        val grid = Host.serverDown {
            Robolectric.buildActivity(ProfilesActivity::class.java).setup().also { Thread.sleep(1000); Host.idleUntil { true } }
        }
        // The grid is destroyed before its five-second retry is due, so the retry must leave the
        // token in Realm and post nothing.
        grid.destroy()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(1, storedTokens().size)
    }

    @Test
    fun pushMessageStartsTheReadersItsPayloadCalls() {
        val messaging = NotificationMessagingService::class.java
        val reports = BackgroundDeliveryReportReaderService::class.java
        val messages = BackgroundMessageReaderService::class.java
        val event = "com.google.firebase.MESSAGING_EVENT"
        // Each payload key starts one reader after the messaging service. kind=report starts the
        // delivery-report reader and a notification body starts the message reader. Both keys
        // start both readers in that order, and no keys start neither.
        assertEquals(listOf(messaging, reports), deliver(event, "kind" to "report"))
        assertEquals(listOf(messaging, messages), deliver(event, "gcm.notification.body" to "Hi"))
        assertEquals(listOf(messaging, reports, messages), deliver(event, "kind" to "report", "gcm.notification.body" to "Hi"))
        assertEquals(listOf(messaging), deliver(event))
    }
}
