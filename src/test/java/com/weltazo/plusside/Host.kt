package com.weltazo.plusside

import android.app.IntentService
import android.app.Service
import android.os.Looper
import com.weltazo.plusside.controller.LoginController
import com.weltazo.plusside.domain.User
import com.weltazo.plusside.rest.Authentication
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The host's part in the tests: the stub server (one per JVM, shared by Robolectric's sandboxes
 * through the system property), waiting on the main looper, and running started services as
 * Android would.
 */
object Host {
    const val PASSWORD = "password1"
    private var counter = 0
    lateinit var server: StubServer

    fun startServer() {
        if (System.getProperty("plusside.bootstrapUrl") == null) {
            server = StubServer().start()
            System.setProperty("plusside.bootstrapUrl", server.usersUrl())
        }
    }

    /** Runs the main looper until the condition holds (the app's network calls are real). */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Runs each service the app started, in order, until none is left; returns their classes. */
    fun runStartedServices(): List<Class<*>> {
        val ran = ArrayList<Class<*>>()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: return ran
            // An implicit intent goes to the service that the manifest registers for it.
            val serviceClass = Class.forName(intent.component?.className
                    ?: RuntimeEnvironment.getApplication().packageManager.resolveService(intent, 0)!!.serviceInfo.name)
            ran.add(serviceClass)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(serviceClass as Class<Service>, intent).create().startCommand(0, 1).get()
            if (service is IntentService) {
                val field = IntentService::class.java.getDeclaredField("mServiceLooper")
                field.isAccessible = true
                shadowOf(field.get(service) as Looper).idle()
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Signs a new user up through LoginController, leaving them signed in. */
    fun signUp(male: Boolean = true, prefersMale: Boolean = true): User {
        startServer()
        Authentication.user = null
        val name = "user" + System.nanoTime() + "_" + counter++
        LoginController.signUp(RuntimeEnvironment.getApplication(), name, PASSWORD, male, prefersMale) {}
        idleUntil { Authentication.user != null }
        return Authentication.user!!
    }

    /** Makes the user the signed-in one, as the app does after a login. */
    fun signIn(user: User) {
        Authentication.user = user
        Authentication.username = user.username
        Authentication.password = PASSWORD
    }
}
