/*
 * Checks two rules for the app's screens. With nobody signed in, they hand over to LoginActivity
 * and finish. A resume after more than two seconds paused starts the three background services in
 * a fixed order, while a shorter pause starts none.
 */
package com.weltazo.plusside.activity

import com.weltazo.plusside.Host
import com.weltazo.plusside.conversations.BackgroundDeliveryReportReaderService
import com.weltazo.plusside.conversations.BackgroundMessageReaderService
import com.weltazo.plusside.conversations.BackgroundMessageSenderService
import com.weltazo.plusside.login.LoginActivity
import com.weltazo.plusside.map.ShowLocationActivity
import com.weltazo.plusside.profiles.ReportActivity
import com.weltazo.plusside.rest.Authentication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestartableActivityTest {

    @Test
    fun signedOutScreensGoToLogin() {
        Authentication.user = null
        for (screen in listOf(ReportActivity::class.java, ShowLocationActivity::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            // nextStartedActivity takes the intent off the queue, so each screen is checked
            // against its own start.
            assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun resumeAfterOverTwoSecondsInBackgroundStartsTheServices() {
        Host.signUp()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(ReportActivity::class.java).setup()

        controller.pause()
        // 500 ms stays under the two-second threshold, so no service may be queued.
        Thread.sleep(500)
        controller.resume()
        assertNull(application.nextStartedService)

        controller.pause()
        // 2300 ms clears the threshold with room for timing slack.
        Thread.sleep(2300)
        controller.resume()
        // The sequence ends at the first null, which drains every queued start; the list
        // comparison checks order as well as membership.
        val started = generateSequence { application.nextStartedService?.component?.className }.toList()
        assertEquals(listOf(BackgroundMessageReaderService::class.java.name, BackgroundDeliveryReportReaderService::class.java.name,
                BackgroundMessageSenderService::class.java.name), started)
    }
}
