/*
 * Launches the app the way a device would and checks that a signed-out user lands on the sign-up
 * form, then saves a picture of the screen. The server is started and the user cleared before
 * setup, because the launcher is set up with whatever signed-in state exists at that moment.
 */
package com.weltazo.plusside

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.weltazo.plusside.rest.Authentication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

/**
 * The start: the stub server, then the app's launcher activity from its manifest, pointed at the
 * server; writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsSignUpForm() {
        Host.startServer()
        Authentication.user = null
        val application = RuntimeEnvironment.getApplication()
        // The launcher is looked up through the package manager rather than named, so the test
        // follows whichever activity the manifest declares; the double-bang fails the test if
        // there is none.
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // The condition holds at once, so this is a single pass of the main looper.
        Host.idleUntil { true }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_signUpLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signUpButton).visibility)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // FileOutputStream throws if the target directory does not exist.
        FileOutputStream(File("target/start.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
