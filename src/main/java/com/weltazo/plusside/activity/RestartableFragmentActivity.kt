/*
 * Does the same job as RestartableActivity, but on FragmentActivity. It checks authentication
 * before subclass setup and redirects to LoginActivity when the check fails. Its pause and resume
 * hooks drive the application's transition timer, so returning from more than two seconds in the
 * background restarts the three background message services.
 */
package com.weltazo.plusside.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity

import com.weltazo.plusside.PlusSideApplication
import com.weltazo.plusside.conversations.BackgroundDeliveryReportReaderService
import com.weltazo.plusside.conversations.BackgroundMessageReaderService
import com.weltazo.plusside.conversations.BackgroundMessageSenderService
import com.weltazo.plusside.login.LoginActivity
import com.weltazo.plusside.rest.Authentication

abstract class RestartableFragmentActivity : FragmentActivity() {

    abstract fun doOnCreate(savedInstanceState: Bundle?)

    /**
     * Subclasses cannot override this method; they supply doOnCreate, which is reached only when
     * Authentication reports an authenticated user.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!Authentication.isAuthenticated()) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            doOnCreate(savedInstanceState)
        }
    }

    override fun onResume() {
        super.onResume()
        val myApp = application as PlusSideApplication
        // Check the flag first, because stopActivityTransitionTimer below sets it back to false.
        if (myApp.wasInBackground) {
            onRestoredFromBackground()
        }
        myApp.stopActivityTransitionTimer()
    }

    override fun onPause() {
        super.onPause()
        (application as PlusSideApplication).startActivityTransitionTimer()
    }

    fun onRestoredFromBackground() {
        val messageReaderIntent = Intent(this, BackgroundMessageReaderService::class.java)
        startService(messageReaderIntent)
        val deliveryReportReaderIntent = Intent(this, BackgroundDeliveryReportReaderService::class.java)
        startService(deliveryReportReaderIntent)
        val messageSenderIntent = Intent(this, BackgroundMessageSenderService::class.java)
        startService(messageSenderIntent)
    }
}
