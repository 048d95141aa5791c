/*
 * Checks ImageUtils.scale and getBitmapFromPhotoUri: scaling sets the shorter side to a target and
 * returns a bitmap unchanged when its shorter side is below it. A picked photo comes back turned
 * by its EXIF orientation, whether its URI is a file or a content URI from a provider that gives
 * no path, and an undecodable file gives null. NoPathProvider registers under the authority photos
 * and serves files by the URI's path.
 */
package com.weltazo.plusside.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A document provider: it serves the file at the URI's path, but its data column holds no path. */
class NoPathProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Whatever is asked, one row comes back with null in its first column, so the data column
     * holds no path.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf<Any?>(null)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {

    private fun bitmap(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private fun size(bitmap: Bitmap?) = listOf(bitmap!!.width, bitmap.height)

    /** A 60x40 JPEG file with the EXIF orientation. */
    private fun photoFile(orientation: Int) = File.createTempFile("photo", ".jpg").also { file ->
        file.outputStream().use { bitmap(60, 40).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The EXIF tag is written after compressing, and saveAttributes rewrites the file with it.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
    }

    @Test
    fun scaleSetsTheShorterSideAndPickedFilesTurnByExif() {
        val small = bitmap(999, 400)
        // 999x400 has shorter side 400, below 1000, so the same instance comes back.
        assertSame(small, ImageUtils.scale(small, 1000))
        // 4000x3000 to 1000 scales by 1000/3000, so 4000 becomes 1333.
        assertEquals(listOf(1333, 1000), size(ImageUtils.scale(bitmap(4000, 3000), 1000)))
        // 750x1000 to 300 scales by 0.4, so 1000 becomes 400; here the shorter side is the width.
        assertEquals(listOf(300, 400), size(ImageUtils.scale(bitmap(750, 1000), 300)))
        // A picked file is turned by its EXIF orientation.
        for ((orientation, turned) in listOf(ExifInterface.ORIENTATION_ROTATE_90 to true, ExifInterface.ORIENTATION_ROTATE_270 to true,
                ExifInterface.ORIENTATION_ROTATE_180 to false, ExifInterface.ORIENTATION_NORMAL to false)) {
            val photo = ImageUtils.getBitmapFromPhotoUri(RuntimeEnvironment.getApplication(), Uri.fromFile(photoFile(orientation)))
            // A 90 or 270 turn swaps 60x40 to 40x60; 180 keeps the size.
            assertEquals(if (turned) listOf(40, 60) else listOf(60, 40), size(photo))
        }
    }

    @Test
    fun providerWithoutAPathFallsBackToTheUriAndAnUndecodableFileGivesNull() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(NoPathProvider::class.java, "photos")
        val picked = Uri.parse("content://photos" + photoFile(ExifInterface.ORIENTATION_ROTATE_90).path)
        // Through the provider, with no path in the data column, the photo still comes out turned
        // to 40x60.
        assertEquals(listOf(40, 60), size(ImageUtils.getBitmapFromPhotoUri(app, picked)))
        val text = File.createTempFile("note", ".jpg").apply { writeText("not an image") }
        // A file of text named .jpg cannot be decoded and gives null.
        assertNull(ImageUtils.getBitmapFromPhotoUri(app, Uri.fromFile(text)))
    }
}
