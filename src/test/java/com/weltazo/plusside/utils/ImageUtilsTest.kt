package com.weltazo.plusside.utils

import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {

    private fun bitmap(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private fun size(bitmap: Bitmap?) = listOf(bitmap!!.width, bitmap.height)

    @Test
    fun scaleSetsTheShorterSideAndPickedFilesTurnByExif() {
        val small = bitmap(999, 400)
        assertSame(small, ImageUtils.scale(small, 1000))
        assertEquals(listOf(1333, 1000), size(ImageUtils.scale(bitmap(4000, 3000), 1000)))
        assertEquals(listOf(300, 400), size(ImageUtils.scale(bitmap(750, 1000), 300)))
        // A picked file is turned by its EXIF orientation.
        for ((orientation, turned) in listOf(ExifInterface.ORIENTATION_ROTATE_90 to true, ExifInterface.ORIENTATION_ROTATE_270 to true,
                ExifInterface.ORIENTATION_ROTATE_180 to false, ExifInterface.ORIENTATION_NORMAL to false)) {
            val file = File.createTempFile("photo", ".jpg")
            file.outputStream().use { bitmap(60, 40).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
            val photo = ImageUtils.getBitmapFromPhotoUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file))
            assertEquals(if (turned) listOf(40, 60) else listOf(60, 40), size(photo))
        }
    }
}
