/*
 * Base for intent services whose work runs only while Authentication reports a logged-in user;
 * otherwise the intent is dropped without a retry. Subclasses do the work in doOnHandleIntent and
 * call scheduleRetry on failure. The failure count travels in the intent's extras, and once it
 * reaches maxRetries the exceededMaxRetries hook runs instead of another alarm.
 */
package com.weltazo.plusside.intent

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.weltazo.plusside.rest.Authentication

abstract class RetryableIntentService(var name: String) : IntentService(name) {

    companion object {
        val FAILED_ATTEMPTS_KEY = "com.phorest.failedAttempts"
    }

    final override fun onHandleIntent(intent: Intent?) {
        if (Authentication.isAuthenticated()) {
            doOnHandleIntent(intent)
        }
    }

    abstract fun doOnHandleIntent(intent: Intent?)

    abstract val maxRetries: Int

    abstract val retryDelayMillis: Long

    fun scheduleRetry(intent: Intent) {
        // With maxRetries 3, the first failure stores 1 and the second stores 2. The third
        // computes 3 and goes to exceededMaxRetries, so at most two retries are scheduled.
        val failedAttempts = intent.getIntExtra(FAILED_ATTEMPTS_KEY, 0) + 1

        if (failedAttempts < maxRetries) {
            intent.putExtra(FAILED_ATTEMPTS_KEY, failedAttempts)

            // The request code follows the intent with its extras, so intents that differ only in
            // extras each keep their own retry.
            (getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + retryDelayMillis,
                    PendingIntent.getService(applicationContext, intent.toUri(0).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        else {
            exceededMaxRetries(intent)
        }
    }

    open fun exceededMaxRetries(intent: Intent) {

    }
}
