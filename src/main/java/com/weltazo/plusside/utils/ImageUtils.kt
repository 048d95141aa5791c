/*
 * Loads a photo from a content URI as a bitmap and turns it upright from its EXIF orientation tag,
 * and scales bitmaps down to a size limit. getBitmapFromPhotoUri decodes through the content
 * resolver, finds a filesystem path with getRealPathFromURI so ExifInterface can read the tag,
 * then passes the bitmap through rotatePhoto and rotateBitmap. Read errors show an alert instead
 * of throwing.
 */
package com.weltazo.plusside.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import com.weltazo.plusside.R
import java.io.IOException

object ImageUtils {

    fun scale(image: Bitmap, maxSide: Int): Bitmap {

        val originalWidth = image.width
        val originalHeight = image.height

        // Otherwise the shorter side becomes maxSide and the other is scaled in proportion with
        // integer division: 4000x3000 at 1000 gives 1333x1000, and a square goes to the else
        // branch, coming out maxSide by maxSide.
        if (originalWidth < maxSide && originalHeight < maxSide)
            return image

        val newWidth: Int
        val newHeight: Int

        if (originalWidth > originalHeight) {

            newHeight = maxSide
            newWidth = originalWidth * newHeight / originalHeight
        }
        else {
            newWidth = maxSide
            newHeight = originalHeight * newWidth / originalWidth
        }

        return Bitmap.createScaledBitmap(image, newWidth, newHeight, false)
    }

    fun getBitmapFromPhotoUri(context: Context, uri: Uri): Bitmap? {

        var bitmap: Bitmap? = null
        try {

            var parcelFileDescriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")

            // The descriptor is closed once read, or if reading throws.
            parcelFileDescriptor?.use {
                bitmap = BitmapFactory.decodeFileDescriptor(it.fileDescriptor)
                // The tag is read from the resolved path, not the open descriptor; a missing tag
                // gives 0, which rotatePhoto leaves unrotated.
                val orientation = ExifInterface(getRealPathFromURI(context, uri)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                // A file that can't be decoded gives null.
                bitmap = bitmap?.let { decoded -> rotatePhoto(orientation, decoded) }
            }
        }
        catch (e: IOException) {
            // An IOException, including one from ExifInterface, returns whatever bitmap already
            // holds, so a decoded but unrotated image can still come back.
            AlertUtils.showTextAlert(context, "",
                    context.getString(R.string.imageUtils_photoErrorMessage))
        }

        return bitmap
    }

    private fun rotatePhoto(orientation: Int, bitmap: Bitmap): Bitmap {

        return when (orientation) {

            ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270f)
            else -> bitmap
        }
    }

    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {

        val matrix = Matrix()
        matrix.postRotate(angle)
        // The filter flag smooths the rotated pixels; for 90 and 270 degrees the result's width
        // and height are swapped.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun getRealPathFromURI(context: Context, contentURI: Uri): String {

        // The DATA column holds a filesystem path. A null cursor, no row or no path falls back to
        // the URI's own path.
        val cursor = context.contentResolver.query(contentURI, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)
        var result: String

        if (cursor == null) {

            result = contentURI.path
        }
        else {

            try {

                val idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
                result = (if (cursor.moveToFirst()) cursor.getString(idx) else null) ?: contentURI.path
            }
            finally {

                cursor.close()
            }
        }

        return result
    }
}
