/*
 * Tests MapActivity's location flow, with fixes injected through Robolectric's shadow
 * LocationManager and a map fragment whose view is a TextView listing markers and camera. The
 * first test carries a fix from the map back to ConversationActivity as a result and sends it. It
 * then reads the message as the other user through BackgroundMessageReaderService and shows it in
 * ShowLocationActivity. The second test checks that a missing fix, a paused activity or a refused
 * permission keeps the map from sending or moving.
 */
package com.weltazo.plusside.map

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.weltazo.plusside.Host
import com.weltazo.plusside.R
import com.weltazo.plusside.conversations.BackgroundMessageReaderService
import com.weltazo.plusside.conversations.ConversationActivity
import com.weltazo.plusside.realm.Message
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    private val application = RuntimeEnvironment.getApplication()

    /** The host's part: a GPS fix from Android's LocationManager. */
    private fun simulateFix(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        // Advancing the main looper ten seconds lets the listener receive the fix and the map
        // redraw before the caller reads its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    private fun mapText(activity: FragmentActivity) =
            (activity.supportFragmentManager.findFragmentById(R.id.map)!!.view as TextView).text.toString()

    private fun openMap(): MapActivity {
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // Draining pending work lets startup finish before the map is used.
        Host.idleUntil { true }
        return map
    }

    @Test
    fun locationTravelsFromMapToPartnersShowLocation() {
        val receiver = Host.signUp()
        // sender signs up last, and the received message is expected to carry sender's id, so the
        // conversation below sends as sender.
        val sender = Host.signUp()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java,
                Intent().putExtra(ConversationActivity.PARTNER_USER_ID_KEY, receiver.id)).setup().get()
        // The location button starts MapActivity for a result. Its intent is reused to build the
        // map and later to route the result back.
        conversation.locationClicked(View(conversation))
        val mapIntent = shadowOf(conversation).nextStartedActivityForResult

        val map = Robolectric.buildActivity(MapActivity::class.java, mapIntent.intent).setup().get()
        Host.idleUntil { true }
        simulateFix(53.3498, -6.2603)
        // One fix adds one marker and centres the camera on it at zoom 15.
        assertEquals("Markers:\n53.3498,-6.2603\nCamera: 53.3498,-6.2603 zoom 15.0", mapText(map))
        map.sendMyLocationClicked(View(map))
        assertEquals(Activity.RESULT_OK, shadowOf(map).resultCode)
        // Feeding the map's OK result back makes the conversation send a location message, and
        // running the started services completes the send.
        shadowOf(conversation).receiveResult(mapIntent.intent, Activity.RESULT_OK, shadowOf(map).resultIntent)
        Host.idleUntil { true }
        Host.runStartedServices()

        // Realm is set up and the receiver signed in before the message reader runs, so the
        // message is read from the receiver's side.
        Realm.init(application)
        Host.signIn(receiver)
        application.startService(Intent(application, BackgroundMessageReaderService::class.java))
        Host.runStartedServices()
        Realm.getDefaultInstance().use { realm ->
            val received = realm.where(Message::class.java).findFirst()!!
            assertEquals(sender.id, received.senderUserId)
            // A zero delta means the coordinates must arrive exactly as they were fixed.
            assertEquals(53.3498, received.latitude, 0.0)
            assertEquals(-6.2603, received.longitude, 0.0)
        }
        val partnerView = Robolectric.buildActivity(ConversationActivity::class.java,
                Intent().putExtra(ConversationActivity.PARTNER_USER_ID_KEY, sender.id)).setup().get()
        val list = partnerView.findViewById<RecyclerView>(R.id.conversation_recyclerView)
        Host.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        // Tapping the location message starts ShowLocationActivity, which is then built from that
        // started intent.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val show = Robolectric.buildActivity(ShowLocationActivity::class.java, shadowOf(partnerView).nextStartedActivity).setup().get()
        Host.idleUntil { true }
        // The shown location has the same single marker and camera as the map the sender used.
        assertEquals("Markers:\n53.3498,-6.2603\nCamera: 53.3498,-6.2603 zoom 15.0", mapText(show))
    }

    @Test
    fun mapWithoutFixOrPermissionSendsNothingAndResumesFixes() {
        Host.signUp()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MapActivity::class.java).setup()
        Host.idleUntil { true }
        val map = controller.get()
        // Without a fix, sending leaves the activity open and sets no result.
        map.sendMyLocationClicked(View(map))
        assertFalse(map.isFinishing)
        assertNull(shadowOf(map).resultIntent)
        // While paused, fixes are ignored: the text still has no marker and an unset camera at
        // zoom 0.
        controller.pause()
        simulateFix(1.0, 2.0)
        assertEquals("Markers:\nCamera: null zoom 0.0", mapText(map))
        // Back in front, the map takes fixes again.
        controller.resume()
        simulateFix(3.0, 4.0)
        assertTrue(mapText(map).endsWith("\nCamera: 3.0,4.0 zoom 15.0"))

        // With the permission refused, the request result shows the permission toast, and later
        // fixes still leave the map empty.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val refused = openMap()
        refused.onRequestPermissionsResult(MapActivity.ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(refused.getString(R.string.map_locationPermissionRequired), ShadowToast.getTextOfLatestToast())
        simulateFix(1.0, 2.0)
        assertEquals("Markers:\nCamera: null zoom 0.0", mapText(refused))
    }
}
