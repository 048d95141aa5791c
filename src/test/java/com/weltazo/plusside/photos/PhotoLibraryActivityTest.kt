/*
 * Tests PhotoLibraryActivity against Host's server. Library photos are listed as tagged
 * thumbnails, and a tapped one is returned to ConversationActivity, where it opens the full image.
 * New photos come from a chooser answered with either a camera bitmap or a picked file. Photos are
 * told apart by colour, since each library photo gives its thumbnail and full image different
 * colours. The failure test expects loading to retry, and each failed upload step to alert without
 * adding an entry.
 */
package com.weltazo.plusside.photos

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.weltazo.plusside.Host
import com.weltazo.plusside.R
import com.weltazo.plusside.conversations.ConversationActivity
import com.weltazo.plusside.domain.PhotoLibraryEntry
import com.weltazo.plusside.rest.RestClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoLibraryActivityTest {

    /** Signs up a partner and a user, gives the user's library photos (thumbnail to full colour) through the REST API, opens their conversation. */
    private fun openConversation(vararg photos: Pair<Int, Int>): ConversationActivity {
        // The first signup is the partner, and the second is the user whose library receives the
        // photos.
        val partner = Host.signUp()
        Host.signUp()
        for ((thumbnailColor, fullColor) in photos) {
            Host.addLibraryPhoto(Host.jpeg(200, 200, thumbnailColor), Host.jpeg(200, 200, fullColor))
        }
        return Robolectric.buildActivity(ConversationActivity::class.java,
                Intent().putExtra(ConversationActivity.PARTNER_USER_ID_KEY, partner.id)).setup().get()
    }

    /** Taps the conversation's photo button; returns its intent and the library it opens. */
    private fun openLibrary(conversation: ConversationActivity): Pair<Intent, PhotoLibraryActivity> {
        (conversation.findViewById<View>(R.id.conversation_messageEditText).parent as ViewGroup).getChildAt(0).performClick()
        // The photo button is the first child of the message field's row and starts the library
        // for a result. Its intent is returned so the result can be fed back later.
        val intent = shadowOf(conversation).nextStartedActivityForResult.intent
        assertEquals(PhotoLibraryActivity::class.java.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(PhotoLibraryActivity::class.java, intent).setup().get()
    }

    /**
     * Thumbnails are tagged with their 1-based position as a string, so tag 2 is
     * photoLibraryEntries[1].
     */
    private fun photo(library: Activity, tag: Int) =
            library.findViewById<View>(R.id.photoLibrary_rootLayout).findViewWithTag<ImageView>(tag.toString())

    /**
     * The mask keeps the top two bits of each colour channel and drops alpha, so small JPEG drift
     * at the centre pixel still matches. A missing or non-bitmap drawable counts as no match.
     */
    private fun shows(view: ImageView, color: Int) = (view.drawable as? BitmapDrawable)?.bitmap
            ?.let { it.getPixel(it.width / 2, it.height / 2) and 0xC0C0C0 == color and 0xC0C0C0 } ?: false

    private fun spinner(library: Activity) = library.findViewById<View>(R.id.photoLibrary_progressBar).visibility

    /** Taps add; the host holds both permissions and its chooser answers (a camera bitmap or a picked file). */
    private fun addPhoto(library: PhotoLibraryActivity, answer: Intent) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE)
        // Registering a ResolveInfo for ACTION_CHOOSER gives the chooser intent an activity to
        // resolve to in Robolectric's package manager.
        val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), chooser)
        // The first child of the root layout is the add button.
        library.findViewById<ViewGroup>(R.id.photoLibrary_rootLayout).getChildAt(0).performClick()
        val started = shadowOf(library).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // The answer comes back as the chooser's OK result: a data extra stands for a camera
        // bitmap, and a data Uri for a picked file.
        shadowOf(library).receiveResult(started, Activity.RESULT_OK, answer)
    }

    @Test
    fun libraryPhotosAreListedPickedAndShown() {
        Host.startServer()
        val conversation = openConversation(Color.RED to Color.YELLOW, Color.BLUE to Color.MAGENTA)
        val (intent, library) = openLibrary(conversation)
        // settle waits until both thumbnails have loaded and show their thumbnail colours, red
        // then blue.
        Host.settle { shows(photo(library, 1), Color.RED) && shows(photo(library, 2), Color.BLUE) }
        assertEquals(View.GONE, spinner(library))
        // Picking the second photo finishes the library with OK and returns that photo's entry.
        photo(library, 2).performClick()
        assertTrue(library.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(library).resultCode)
        val entry = shadowOf(library).resultIntent.getSerializableExtra(PhotoLibraryActivity.PHOTO_LIBRARY_ENTRY_KEY) as PhotoLibraryEntry
        assertEquals(library.photoLibraryEntries!![1].fullSizeUrl, entry.fullSizeUrl)

        // The picked photo's message in the conversation opens the full-size image.
        shadowOf(conversation).receiveResult(intent, shadowOf(library).resultCode, shadowOf(library).resultIntent)
        val messages = conversation.findViewById<RecyclerView>(R.id.conversation_recyclerView)
        Host.settle { messages.findViewHolderForAdapterPosition(0) != null }
        messages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val show = Robolectric.buildActivity(ShowPhotoActivity::class.java, shadowOf(conversation).nextStartedActivity).setup().get()
        // The full-size image, magenta, is shown rather than the blue thumbnail.
        Host.settle { shows(show.findViewById(R.id.showPhoto_imageView), Color.MAGENTA) }
    }

    @Test
    fun takenAndPickedPhotosAreAdded() {
        Host.startServer()
        val (_, library) = openLibrary(openConversation())
        Host.settle { library.photoLibraryEntries != null }
        // An empty library has a non-null, empty entry list, yet the spinner stays visible until a
        // photo is added.
        assertEquals(View.VISIBLE, spinner(library))

        addPhoto(library, Intent().putExtra("data", Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }))
        Host.settle { library.photoLibraryEntries?.size == 1 && shows(photo(library, 1), Color.BLUE) }
        assertEquals(View.GONE, spinner(library))

        val file = File.createTempFile("picked", ".jpg").apply { writeBytes(Host.jpeg(1200, 800, Color.GREEN)) }
        // The EXIF tag marks the 1200×800 file as rotated 90 degrees, so it is expected back in
        // portrait.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        addPhoto(library, Intent().setData(Uri.fromFile(file)))
        Host.settle { library.photoLibraryEntries?.size == 2 && shows(photo(library, 2), Color.GREEN) }
        // Each entry gives full width and height, then thumbnail width and height. The numbers fit
        // a full image scaled so its shorter side is 1000, and a thumbnail scaled from that to
        // 300, truncated. So 1600×1200 gives 1333×1000, then 1333×0.3 = 399.9 gives 399×300. The
        // rotated file, 800×1200, gives 1000×1500 and 300×450.
        assertEquals(listOf(1333, 1000, 399, 300, 1000, 1500, 300, 450),
                library.photoLibraryEntries!!.flatMap { Host.imageSize(it.fullSizeUrl) + Host.imageSize(it.thumbnailUrl) })
        // Every answer was closed, so no connection is still held.
        RestClient.client.connectionPool().let { assertEquals(it.connectionCount(), it.idleConnectionCount()) }
    }

    @Test
    fun failedLoadRetriesFiveTimesAndFailedUploadStepsAlert() {
        Host.startServer()
        Host.signUp()
        // The count of 6 attempts is the first load plus five retries.
        val attempts = Host.failingRequest(1) {
            val library = Robolectric.buildActivity(PhotoLibraryActivity::class.java).setup().get()
            assertEquals(": Failed to load images, please close and try again", Host.awaitAlert())
            // The pause lets background attempts come back and idle runs their callbacks. The
            // spinner is still showing after the failure.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(View.VISIBLE, spinner(library))
        }
        assertEquals(6, attempts)

        val library = Robolectric.buildActivity(PhotoLibraryActivity::class.java).setup().get()
        Host.settle { library.photoLibraryEntries != null }
        // Each of the four upload steps is failed in turn. The first alerts with "Failed to
        // upload", and the other three with "Failed to upload image".
        for ((step, title) in listOf(1 to "Failed to upload", 2 to "Failed to upload image", 3 to "Failed to upload image", 4 to "Failed to upload image")) {
            Host.failingRequest(step) {
                addPhoto(library, Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)))
                assertEquals("$title: Please check your internet and try again", Host.awaitAlert())
            }
        }
        // No failed upload leaves an entry behind.
        assertEquals(0, library.photoLibraryEntries!!.size)
    }
}
