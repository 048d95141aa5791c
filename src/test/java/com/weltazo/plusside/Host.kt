package com.weltazo.plusside

import android.app.IntentService
import android.app.ProgressDialog
import android.app.Service
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.weltazo.plusside.controller.LoginController
import com.weltazo.plusside.domain.User
import com.weltazo.plusside.parsing.PhotoLibraryUploadRequestParser
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubserver.StubServer
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration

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

    /** Idles the main looper, its clock running on (layout, Picasso), until the condition holds. */
    fun settle(condition: () -> Boolean) =
            idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /** Waits for an alert other than the progress spinner; returns its title and message. */
    fun awaitAlert(): String {
        settle { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog } }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).let { it.title.toString() + ": " + it.message }
    }

    /** The width and height of the image the server serves at the URL. */
    fun imageSize(url: String?) = URL(url).openStream().use { BitmapFactory.decodeStream(it) }.let { listOf(it.width, it.height) }

    /** The network goes down until the block ends. */
    fun <T> serverDown(block: () -> T): T {
        val port = URL(server.usersUrl()).port
        server.stop()
        try { return block() } finally { server.start(port) }
    }

    /** The network goes down just before the app's n-th request from now, until the block ends; returns the requests made. */
    fun failingRequest(n: Int, block: () -> Unit): Int {
        var count = 0
        val port = URL(server.usersUrl()).port
        ShadowPausedAsyncTask.overrideExecutor { task -> if (++count == n) server.stop(); Thread(task).start() }
        try {
            block()
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null)
            server.stop()
            server.start(port)
        }
        return count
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

    fun jpeg(width: Int, height: Int, color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Adds a photo to the signed-in user's library through the server, as the app's upload does. */
    fun addLibraryPhoto(thumbnail: ByteArray, full: ByteArray) {
        val parser = PhotoLibraryUploadRequestParser()
        val request = RestClient.postResourceSync(Authentication.user!!.links["photoLibraryUploadRequest"]!!, null, parser.prototypeInstance(), parser)!!
        for ((url, bytes) in listOf(request.fullUploadUrl!! to full, request.thumbnailUploadUrl!! to thumbnail)) {
            RestClient.putDataSync(url, null, "image/jpeg", { bytes.size.toLong() }, { it.write(bytes) }).close()
        }
        request.uploadCompleted = true
        RestClient.putResourceSync(request.links["self"]!!, null, request, parser)
    }

    /** Makes the user the signed-in one, as the app does after a login. */
    fun signIn(user: User) {
        Authentication.user = user
        Authentication.username = user.username
        Authentication.password = PASSWORD
    }
}
