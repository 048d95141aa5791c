/*
 * Tracks whether the app went to the background and sets up the date-time and Realm libraries when
 * the process starts. Activities start the timer when they pause and stop it when they resume. If
 * no resume arrives within two seconds, the timer task sets wasInBackground.
 */
package com.weltazo.plusside

import android.app.Application

import com.jakewharton.threetenabp.AndroidThreeTen

import io.realm.Realm

import java.util.Timer
import java.util.TimerTask

class PlusSideApplication : Application() {

    /**
     * Only the timer task sets this, on the timer's own thread, and stopActivityTransitionTimer
     * clears it.
     */
    var wasInBackground: Boolean = false

    private val MAX_ACTIVITY_TRANSITION_TIME_MS = 2000L
    private var mActivityTransitionTimer: Timer? = null
    private var mActivityTransitionTimerTask: TimerTask? = null

    override fun onCreate() {
        super.onCreate()

        AndroidThreeTen.init(this)
        Realm.init(this)
    }

    fun startActivityTransitionTimer() {
        mActivityTransitionTimer = Timer()
        // If no activity resumes within the transition time, the app is treated as backgrounded
        mActivityTransitionTimerTask = object : TimerTask() {
            override fun run() {
                wasInBackground = true
            }
        }

        mActivityTransitionTimer?.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS)
    }

    fun stopActivityTransitionTimer() {
        mActivityTransitionTimerTask?.cancel()
        mActivityTransitionTimer?.cancel()
        // Clearing the flag here means callers must read wasInBackground before calling this
        // method.
        wasInBackground = false
    }
}
