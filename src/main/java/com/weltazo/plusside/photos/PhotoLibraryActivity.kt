/*
 * Shows the signed-in user's photo library as thumbnails, returns the tapped entry to the calling
 * screen, and lets the user add a photo by camera or gallery. Loading fetches the list from the
 * user's "photoLibrary" link and fills image buttons tagged "1", "2" and so on in list order.
 * Adding a photo runs a fixed chain: permission check, chooser, bitmap from the result, POST of an
 * upload request, PUT of the full JPEG, PUT of a thumbnail, then a PUT marking the request
 * complete, followed by a reload. The shared progress dialog opens at the start of the upload
 * chain and is dismissed on any failure or at the end.
 */
package com.weltazo.plusside.photos

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.weltazo.plusside.domain.PhotoLibraryEntry
import com.weltazo.plusside.domain.PhotoLibraryUploadRequest
import com.weltazo.plusside.parsing.PhotoLibraryEntryParser
import com.weltazo.plusside.parsing.PhotoLibraryUploadRequestParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.profiles.RoundedCornerTransform
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import com.weltazo.plusside.utils.AlertUtils
import com.weltazo.plusside.utils.ImageUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import com.google.common.io.ByteStreams

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class PhotoLibraryActivity : RestartableActivity(){

    /**
     * Entries from the last successful load; click handlers read it by position at click time, so
     * button "n" always maps to whatever entry sits at index n-1 now.
     */
    var photoLibraryEntries: List<PhotoLibraryEntry>? = null
    /**
     * Created by uploadImage and dismissed by every upload failure callback and by
     * uploadCompleted.
     */
    private var dialog: ProgressDialog? = null
    // Failed load attempts in a row; kept across the retries of loadPhotos
    private var retryCount = 0

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_photo_library)
        loadPhotos()
    }

    fun loadPhotos(){
        // Each failure increments retryCount and calls loadPhotos again at once, with no delay;
        // the sixth failure in a row (count 6 > 5) shows the alert and stops retrying, while a
        // success resets the count to 0.
        RestClient.getResourceAsync(Authentication.user?.links!!["photoLibrary"]!!, null, ResourceListParser(PhotoLibraryEntryParser()), {e ->
            retryCount++
            if (retryCount > 5){
                AlertUtils.showTextAlert(this, "","Failed to load images, please close and try again")
            } else {
                loadPhotos()
            }}, {result ->
            retryCount = 0
            photoLibraryEntries = result?.resources
            // Button tags are 1-based: the entry at index 0 fills the button tagged "1".
            photoLibraryEntries!!.forEachIndexed { index, element ->
                setPhoto(element.thumbnailUrl!!, index + 1)
            }
        })
    }

    fun setPhoto(url: String, index: Int){
        // Finds the button inside the root layout whose tag is the index as a string, such as "3".
        val imageButton = findViewById<LinearLayout>(R.id.photoLibrary_rootLayout).findViewWithTag<View>(index.toString()) as ImageButton
        Picasso.with(this).load(url).transform(RoundedCornerTransform()).fit().centerCrop().into(imageButton, object: Callback{
            override fun onSuccess() {
                // The progress bar hides on the first thumbnail that loads; failed loads leave it
                // visible.
                findViewById<ProgressBar>(R.id.photoLibrary_progressBar).visibility = View.GONE
            }
            override fun onError() {
            }
        })
        // Converts the 1-based tag back to a 0-based list position.
        imageButton.setOnClickListener { photoLibraryEntries!![index - 1].let { item -> entrySelected(item) } }
    }

    /**
     * Returns the entry under PHOTO_LIBRARY_ENTRY_KEY with RESULT_OK and closes this screen.
     */
    private fun entrySelected(photoLibraryEntry: PhotoLibraryEntry) {
        val data = Intent()
        data.putExtra(PhotoLibraryActivity.PHOTO_LIBRARY_ENTRY_KEY, photoLibraryEntry)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    fun addPhotoClicked(view: View) {
        val resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        var resultStorage: Int = PackageManager.PERMISSION_GRANTED
        // READ_EXTERNAL_STORAGE is only checked from JELLY_BEAN on; below that it counts as
        // granted and only the camera is requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            resultStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (resultCamera == PackageManager.PERMISSION_GRANTED && resultStorage == PackageManager.PERMISSION_GRANTED) {
            addImage()
        }
        else {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), PhotoLibraryActivity.CAMERA_PERMISSION_REQUEST_CODE)
            }
            else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PhotoLibraryActivity.CAMERA_PERMISSION_REQUEST_CODE)
            }
        }
    }

    private fun addImage() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The camera capture is the chooser's main target and the gallery pick is offered beside
        // it; both report back under CAMERA_REQUEST_CODE.
        val chooserIntent = Intent.createChooser(takePictureIntent, this.getString(R.string.photoLibrary_addPhoto))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))

        // If no app can handle the chooser, the tap does nothing.
        if (chooserIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(chooserIntent, PhotoLibraryActivity.CAMERA_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any other request code, or any denial, ends in the toast.
        if (requestCode == PhotoLibraryActivity.CAMERA_PERMISSION_REQUEST_CODE && permissionGranted(grantResults)) {
            addImage()
        }
        else {
            Toast.makeText(this, this.getString(R.string.editProfile_photoPermissionRequired), Toast.LENGTH_LONG).show()
        }
    }

    private fun permissionGranted(grantResults: IntArray): Boolean {
        // An empty result array, from an interrupted request, is not a grant.
        if (grantResults.isEmpty()) {
            return false
        }
        // Every requested permission must be granted; a single denial, of camera or storage,
        // refuses.
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PhotoLibraryActivity.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A camera capture returns a bitmap in the "data" extra; a gallery pick returns none
            // and carries a URI instead, which getPhotoBitmap falls back to.
            val photo = data?.extras?.get("data") as Bitmap?

            getPhotoBitmap(data!!, photo)?.let {
                uploadImage(ImageUtils.scale(it, 1000))
            }
        }
    }

    private fun getPhotoBitmap(intent: Intent, photo: Bitmap?) : Bitmap?{
        // Prefers the bitmap from the extra and otherwise loads one from the intent's data URI.
        return photo ?: ImageUtils.getBitmapFromPhotoUri(this, intent.data!!)
    }

    private fun uploadImage(bitmap: Bitmap){
        dialog = ProgressDialog(this)
        dialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog!!.setMessage("Uploading photo...")
        dialog!!.setIndeterminate(true)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.show()

        val photoLibraryRequestLink = Authentication.user?.links!!["photoLibraryUploadRequest"]!!
        val photoLibraryUploadRequestParser = PhotoLibraryUploadRequestParser()
        // A fresh request with uploadCompleted false; the POST response supplies the upload URLs
        // and the "self" link used in the later steps.
        val photoLibraryUploadRequest = photoLibraryUploadRequestParser.prototypeInstance()
        photoLibraryUploadRequest.uploadCompleted = false

        RestClient.postResourceAsync(photoLibraryRequestLink, null, photoLibraryUploadRequest, photoLibraryUploadRequestParser, {
            dialog?.dismiss()
            AlertUtils.showTextAlert(this, "Failed to upload","Please check your internet and try again")
        }, { result ->
            uploadPhotoToS3(result!!, bitmap)
        })
    }

    private fun uploadPhotoToS3(uploadRequest: PhotoLibraryUploadRequest, bitmap: Bitmap){
        val fullImageBytes = encodeImageToStream(bitmap)
        // The length lambda and the body writer both read the same encoded array, so the declared
        // size always matches the bytes written.
        RestClient.putDataAsync(uploadRequest.fullUploadUrl!!, null, "image/jpeg", {fullImageBytes.size.toLong()}, { outputStream -> ByteStreams.copy(ByteArrayInputStream(fullImageBytes), outputStream) }, {
            dialog?.dismiss()
            AlertUtils.showTextAlert(this, "Failed to upload image","Please check your internet and try again")
        }, {
            // The thumbnail is made only after the full image uploads, from the same bitmap scaled
            // with 300.
            val thumbnailBitmap = ImageUtils.scale(bitmap, 300)
            val thumbnailImageBytes = encodeImageToStream(thumbnailBitmap)
               RestClient.putDataAsync(uploadRequest.thumbnailUploadUrl!!, null, "image/jpeg", {thumbnailImageBytes.size.toLong()}, { outputStream -> ByteStreams.copy(ByteArrayInputStream(thumbnailImageBytes), outputStream) }, {
                dialog?.dismiss()
                AlertUtils.showTextAlert(this, "Failed to upload image","Please check your internet and try again")
            }, {
                // Only after both images upload is the request sent back to its "self" link marked
                // complete; success then reloads the list.
                uploadRequest.uploadCompleted = true
                RestClient.putResourceAsync(uploadRequest.links["self"]!!, null, uploadRequest, PhotoLibraryUploadRequestParser(), {e ->
                    dialog?.dismiss()
                    AlertUtils.showTextAlert(this, "Failed to upload image","Please check your internet and try again")
                }, {result ->
                    uploadCompleted()
                })
            })
        })
    }

    private fun encodeImageToStream(image: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // Quality 100 JPEG, matching the "image/jpeg" content type of both PUTs.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    fun uploadCompleted() {
        dialog?.dismiss()
        // Reloading refills the buttons so the new photo shows.
        loadPhotos()
    }

    companion object {
        val PHOTO_LIBRARY_ENTRY_KEY = "com.plusside.photoLibraryEntry"
        /**
         * Both codes are 1, but one is checked only in onRequestPermissionsResult and the other
         * only in onActivityResult, so they are never compared against each other.
         */
        private var CAMERA_PERMISSION_REQUEST_CODE = 1
        private var CAMERA_REQUEST_CODE = 1
    }
}
