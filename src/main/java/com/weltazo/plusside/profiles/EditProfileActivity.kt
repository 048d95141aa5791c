/*
 * Edits a serialized Profile received through the intent and sends the edited copy back to the
 * caller. Text fields are copied into the profile only on confirm. Picker dialogs, the looking-for
 * screen and the photo chooser write into the profile or profileBitmap as soon as a choice is
 * made. Confirming runs a chain of asynchronous REST calls: the profile is saved, then, if a new
 * image was chosen, an upload request is created, the full image and a thumbnail are uploaded, and
 * the request is marked complete. One progress dialog spans the whole chain and is closed by
 * whichever step fails, or by saveCompleted, which returns the profile and finishes.
 */
package com.weltazo.plusside.profiles

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.common.base.Strings
import com.google.common.io.ByteStreams
import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.weltazo.plusside.domain.Ethnicity
import com.weltazo.plusside.domain.LookingFor
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.domain.ProfilePictureUploadRequest
import com.weltazo.plusside.domain.RelationshipStatus
import com.weltazo.plusside.domain.Role
import com.weltazo.plusside.parsing.ProfileParser
import com.weltazo.plusside.parsing.ProfilePictureUploadRequestParser
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import com.weltazo.plusside.utils.AlertUtils
import com.weltazo.plusside.utils.FormatUtils
import com.weltazo.plusside.utils.ImageUtils
import com.squareup.picasso.Picasso

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class EditProfileActivity : RestartableActivity() {

    /**
     * Progress dialog created by saveProfile and kept in a field so every later callback in the
     * save chain can dismiss it.
     */
    private var dialog: ProgressDialog? = null
    /**
     * Profile being edited, taken from the intent; it stays null if no extra was passed, and then
     * nothing is shown or saved. After the profile PUT succeeds it is replaced by the server's
     * copy.
     */
    private var profile: Profile? = null
    /**
     * Scaled image chosen in this session; when it is non-null after the profile is saved, the
     * picture upload steps run, otherwise they are skipped.
     */
    private var profileBitmap: Bitmap? = null

    override fun doOnCreate(savedInstanceState: Bundle?) {
        // The layout is set first because updateViewFromProfile and the button lookups below find
        // their views in it.
        setContentView(R.layout.activity_edit_profile)

        profile = intent.getSerializableExtra(PROFILE_KEY) as Profile?
        profile?.let { updateViewFromProfile(it) }

        // Cancel and OK are found inside the action bar view rather than from the activity root.
        val actionBar = findViewById<View>(R.id.editProfile_actionBar)
        actionBar.findViewById<Button>(R.id.actionBar_cancelButton)
            .setOnClickListener { onCancel() }
        actionBar.findViewById<Button>(R.id.actionBar_okButton)
            .setOnClickListener { onConfirm() }
    }

    /**
     * Fills every field from the profile; a null value shows the don't-show text, and height and
     * weight get a unit suffix so the text matches the picker entries, e.g. 170 shows as "170cm".
     */
    fun updateViewFromProfile(profile: Profile) {
        // A null or empty thumbnail URL shows the bundled placeholder instead of starting a
        // Picasso load.
        if (Strings.isNullOrEmpty(profile.thumbnailUrl)) {
            findViewById<ImageView>(R.id.editProfile_profileImageView)
                .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.placeholder))
        } else {
            Picasso.with(this)
                .load(profile.thumbnailUrl)
                .fit()
                .centerCrop()
                .into(findViewById<ImageView>(R.id.editProfile_profileImageView))
        }

        findViewById<EditText>(R.id.editProfile_displayName_editText).setText(profile.displayName)
        findViewById<EditText>(R.id.editProfile_description_editText).setText(profile.description)

        val doNotShowText = getString(R.string.editProfile_dontShow_text)
        findViewById<TextView>(R.id.editProfile_age_textView).setText(
            if (profile.age == null) doNotShowText else profile.age.toString())

        // A null ethnicity is shown as Ethnicity.DO_NOT_SHOW formatted, not as the shared
        // don't-show string.
        findViewById<TextView>(R.id.editProfile_ethnicity_textView).setText(
            FormatUtils.format(profile.ethnicity ?: Ethnicity.DO_NOT_SHOW))

        findViewById<TextView>(R.id.editProfile_height_textView).setText(
            if (profile.heightCm == null) doNotShowText else profile.heightCm.toString() + "cm")

        findViewById<TextView>(R.id.editProfile_weight_textView).setText(
            if (profile.weightKg == null) doNotShowText else profile.weightKg.toString() + "kg")

        val role = profile.role
        findViewById<TextView>(R.id.editProfile_role_textView).setText(
            if (role == null) doNotShowText else FormatUtils.format(role))

        val relationshipStatus = profile.relationshipStatus
        findViewById<TextView>(R.id.editProfile_relationshipStatus_textView).setText(
            if (relationshipStatus == null) doNotShowText
            else FormatUtils.format(relationshipStatus))

        findViewById<TextView>(R.id.editProfile_lookingFor_textView).setText(
            FormatUtils.format(profile.lookingFor))
    }

    /**
     * Copies only the two text fields back; the picker-backed fields were already written into the
     * profile when each choice was made.
     */
    fun updateProfileFromView() {
        profile?.displayName = findViewById<EditText>(R.id.editProfile_displayName_editText).text.toString()
        profile?.description = findViewById<EditText>(R.id.editProfile_description_editText).text.toString()
    }

    fun onCancel() {
        onBackPressed()
    }

    /**
     * Applies pending text edits before saving; with a null profile nothing is sent and the screen
     * stays open.
     */
    fun onConfirm() {
        updateProfileFromView()
        profile?.let { saveProfile(it) }
    }

    /**
     * Starts the save chain by PUTing the profile to its "self" link and, on success, either
     * continues to the picture upload or finishes.
     */
    fun saveProfile(profile: Profile) {
        // The dialog cannot be dismissed by an outside touch, so the user cannot interact
        // mid-save. Each callback below dismisses it.
        dialog = ProgressDialog(this)
        dialog?.let {
            it.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            it.setMessage("Saving Profile...")
            it.isIndeterminate = true
            it.setCanceledOnTouchOutside(false)
            it.show()
        }

        val profileLink = profile.links["self"]
        // The first lambda handles failure by closing the dialog and alerting; the second receives
        // the parsed profile.
        RestClient.putResourceAsync(profileLink!!, null, profile, ProfileParser(),
            {
                dialog?.dismiss()
                AlertUtils.showTextAlert(this, "Failed to save",
                    "Please check your internet and try again")
            },
            {
                // The server's response replaces the local profile, so the picture URLs set later
                // and the profile returned by saveCompleted are applied to that copy.
                this.profile = it
                if (profileBitmap != null) {
                    saveProfilePicture()
                } else {
                    saveCompleted()
                }
            }
        )
    }

    /**
     * Creates an upload request by POSTing a prototype with uploadCompleted false to the signed-in
     * user's "profilePictureUploadRequest" link; the returned request carries the URLs that the
     * image bytes are PUT to.
     */
    fun saveProfilePicture() {
        val user = Authentication.user
        val profileUploadRequestLink = user?.links?.get("profilePictureUploadRequest")

        val profilePictureUploadRequestParser = ProfilePictureUploadRequestParser()
        val profilePictureUploadRequest = profilePictureUploadRequestParser.prototypeInstance()
        profilePictureUploadRequest.uploadCompleted = false

        RestClient.postResourceAsync(profileUploadRequestLink!!, null, profilePictureUploadRequest,
            profilePictureUploadRequestParser,
            {
                dialog?.dismiss()
                AlertUtils.showTextAlert(this, "Failed to save",
                    "Please check your internet and try again")
            },
            {
                // Only a non-null parsed request continues to the uploads.
                it?.let { uploadProfilePictures(it) }
            }
        )
    }

    // Uploads the full image, then the thumbnail, then marks the upload request as completed.
    fun uploadProfilePictures(uploadRequest: ProfilePictureUploadRequest) {
        // Nothing is uploaded if profileBitmap is null; the same bitmap is reused for the
        // thumbnail below.
        profileBitmap?.let { bitmap ->
            val fullImageBytes = encodeImageToStream(bitmap)
            // The byte count is supplied as the content length, and the second lambda streams the
            // JPEG bytes into the output stream the client passes in.
            RestClient.putDataAsync(uploadRequest.fullUploadUrl!!, null, "image/jpeg",
                { fullImageBytes.size.toLong() },
                { ByteStreams.copy(ByteArrayInputStream(fullImageBytes), it) },
                {
                    dialog?.dismiss()
                    AlertUtils.showTextAlert(this, "Failed to upload image",
                        "Please check your internet and try again")
                },
                {
                    // The thumbnail is derived from the bitmap only after the full image succeeds,
                    // using ImageUtils.scale with 300.
                    val thumbnailBitmap = ImageUtils.scale(bitmap, 300)
                    val thumbnailImageBytes = encodeImageToStream(thumbnailBitmap)

                    RestClient.putDataAsync(uploadRequest.thumbnailUploadUrl!!, null, "image/jpeg",
                        { thumbnailImageBytes.size.toLong() },
                        { ByteStreams.copy(ByteArrayInputStream(thumbnailImageBytes), it) },
                        {
                            dialog?.dismiss()
                            AlertUtils.showTextAlert(this, "Failed to upload image",
                                "Please check your internet and try again")
                        },
                        {
                            // Marking the request completed and PUTing it back to its "self" link
                            // is the last server step; the profile URLs are set only after that
                            // succeeds.
                            uploadRequest.uploadCompleted = true

                            RestClient.putResourceAsync(
                                uploadRequest.links["self"]!!, null, uploadRequest,
                                ProfilePictureUploadRequestParser(),
                                {
                                    dialog?.dismiss()
                                    AlertUtils.showTextAlert(this, "Failed to upload image",
                                        "Please check your internet and try again")
                                },
                                {
                                    // Points the local profile at the uploaded locations, so the
                                    // profile returned to the caller already refers to the new
                                    // image.
                                    profile?.thumbnailUrl = uploadRequest.thumbnailUploadUrl
                                    profile?.fullSizeUrl = uploadRequest.fullUploadUrl

                                    saveCompleted()
                                }
                            )
                        }
                    )
                }
            )
        }
    }

    /**
     * Encodes at JPEG quality 100 into memory; the array feeds both the content length and the
     * upload stream.
     */
    private fun encodeImageToStream(image: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * Final step for both paths: closes the dialog, returns the current profile under PROFILE_KEY
     * with RESULT_OK and closes the screen.
     */
    fun saveCompleted() {
        dialog?.dismiss()

        val data = Intent()
        data.putExtra(PROFILE_KEY, profile)
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * Picker list is the don't-show entry followed by ages 18 through 100, so index 0 means unset
     * and any other index maps to index + 17; e.g. index 5 is "22" and stores 22.
     */
    fun ageClicked(view: View) {
        val values = ArrayList<String>()
        values.add(getString(R.string.editProfile_dontShow_text))
        for (age in 18..100) {
            values.add(age.toString())
        }

        AlertUtils.showPickerDialog(this, values,
            { index, value ->
                findViewById<TextView>(R.id.editProfile_age_textView).setText(value)
                if (index == 0) {
                    profile?.age = null
                } else {
                    profile?.age = index + 17
                }
            }
        )
    }

    /**
     * The list comes straight from Ethnicity.values(), so index i matches the i-th constant; index
     * 0 is stored as null rather than as that constant.
     */
    fun ethnicityClicked(view: View) {
        val values = ArrayList<String>()
        values.addAll(Ethnicity.values().map { it.description })

        AlertUtils.showPickerDialog(this, values,
            { index, value ->
                findViewById<TextView>(R.id.editProfile_ethnicity_textView).setText(value)
                if (index == 0) {
                    profile?.ethnicity = null
                } else {
                    profile?.ethnicity = Ethnicity.values()[index]
                }
            }
        )
    }

    /**
     * Entries are don't-show plus 100 to 220 cm, so index n above 0 stores n + 99; e.g. index 1 is
     * "100cm" and stores 100.
     */
    fun heightClicked(view: View) {
        val values = ArrayList<String>()
        values.add(getString(R.string.editProfile_dontShow_text))
        for (cm in 100..220) {
            values.add(cm.toString() + "cm")
        }

        AlertUtils.showPickerDialog(this, values,
            { index, value ->
                findViewById<TextView>(R.id.editProfile_height_textView).setText(value)
                if (index == 0) {
                    profile?.heightCm = null
                } else {
                    profile?.heightCm = index + 99
                }
            }
        )
    }

    /**
     * Entries are don't-show plus 40 to 150 kg; index n above 0 stores n + 39, so index 111, the
     * last, stores 150.
     */
    fun weightClicked(view: View) {
        val values = ArrayList<String>()
        values.add(getString(R.string.editProfile_dontShow_text))
        for (kg in 40..150) {
            values.add(kg.toString() + "kg")
        }

        AlertUtils.showPickerDialog(this, values,
            { index, value ->
                findViewById<TextView>(R.id.editProfile_weight_textView).setText(value)
                if (index == 0) {
                    profile?.weightKg = null
                } else {
                    profile?.weightKg = index + 39
                }
            }
        )
    }

    /**
     * Same index mapping as ethnicity: position i is Role.values()[i], with index 0 stored as
     * null.
     */
    fun roleClicked(view: View) {
        val values = ArrayList<String>()
        values.addAll(Role.values().map { it.description })

        AlertUtils.showPickerDialog(this, values,
            { index, value ->
                findViewById<TextView>(R.id.editProfile_role_textView).setText(value)
                if (index == 0) {
                    profile?.role = null
                } else {
                    profile?.role = Role.values()[index]
                }
            }
        )
    }

    /**
     * Same mapping over RelationshipStatus.values(); index 0 stores null.
     */
    fun relationshipStatusClicked(view: View) {
        val values = ArrayList<String>()
        values.addAll(RelationshipStatus.values().map { it.description })

        AlertUtils.showPickerDialog(this, values,
            { index, value ->
                findViewById<TextView>(R.id.editProfile_relationshipStatus_textView).setText(value)
                if (index == 0) {
                    profile?.relationshipStatus = null
                } else {
                    profile?.relationshipStatus = RelationshipStatus.values()[index]
                }
            }
        )
    }

    /**
     * Opens LookingForActivity with a copy of the current set, so the other screen cannot change
     * the profile's own set; the result is handled in onActivityResult.
     */
    fun lookingForClicked(view: View) {
        val intent = Intent(this, LookingForActivity::class.java)
        intent.putExtra(LookingForActivity.LOOKING_FOR_SET_KEY, HashSet(profile?.lookingFor!!))
        startActivityForResult(intent, LOOKING_FOR_REQUEST_CODE)
    }

    /**
     * Checks the camera permission and, from Jelly Bean on, storage read permission. If either is
     * missing, the needed permissions are requested and the chooser opens from
     * onRequestPermissionsResult; otherwise it opens now.
     */
    fun profileImageClicked(view: View) {
        val resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        // Starts as granted so that below Jelly Bean only the camera result decides.
        var resultStorage = PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            resultStorage = ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (resultCamera != PackageManager.PERMISSION_GRANTED ||
            resultStorage != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(this, arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE),
                    CAMERA_PERMISSION_REQUEST_CODE)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(
                    Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_REQUEST_CODE)
            }
        } else {
            updateImageAction()
        }
    }

    /**
     * Offers camera capture as the chooser's main option and gallery pick as an extra initial
     * intent; both return through CAMERA_REQUEST_CODE.
     */
    private fun updateImageAction() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        val chooserIntent = Intent.createChooser(takePictureIntent,
            getString(R.string.editProfile_photo))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))

        // If no app can handle the chooser, nothing is launched and the tap does nothing.
        if (chooserIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(chooserIntent, CAMERA_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Any other request code, any denied permission, or an empty grantResults array from an
        // interrupted request shows the toast.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && permissionGranted(grantResults)) {
            updateImageAction()
        } else {
            Toast.makeText(this, getString(R.string.editProfile_photoPermissionRequired),
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * True only if there is at least one result and every entry is granted; e.g. [granted, denied]
     * gives false.
     */
    private fun permissionGranted(grantResults: IntArray): Boolean {
        if (grantResults.isEmpty()) {
            return false
        }
        for (r in grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Handles the photo chooser and the looking-for screen; results other than RESULT_OK leave
     * everything unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A camera capture puts a bitmap in the "data" extra; a gallery pick leaves it
                // null, and getPhotoBitmap then loads the image from the returned URI.
                var photo = data?.extras?.get("data") as Bitmap?
                photo = getPhotoBitmap(data!!, photo)

                photo?.let {
                    // The scaled copy both replaces the shown image and marks that a picture
                    // upload is needed on save.
                    profileBitmap = ImageUtils.scale(it, 1000)
                    findViewById<ImageView>(R.id.editProfile_profileImageView)
                        .setImageDrawable(BitmapDrawable(resources, profileBitmap))
                }
            }
        } else if (requestCode == LOOKING_FOR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                val lookingForSet = data?.extras
                    ?.getSerializable(LookingForActivity.LOOKING_FOR_SET_KEY) as MutableSet<LookingFor>

                // The existing set is cleared and refilled in place, keeping the profile's own set
                // object.
                profile?.lookingFor?.clear()
                profile?.lookingFor?.addAll(lookingForSet)

                findViewById<TextView>(R.id.editProfile_lookingFor_textView).setText(
                    FormatUtils.format(profile?.lookingFor!!))
            }
        }
    }

    /**
     * Prefers the bitmap already delivered; otherwise reads it through ImageUtils from
     * intent.data.
     */
    private fun getPhotoBitmap(intent: Intent,
                               photo: Bitmap?): Bitmap? {
        return photo ?: ImageUtils.getBitmapFromPhotoUri(this, intent.data)
    }

    companion object {
        /**
         * Extra key used both for the profile passed in and for the edited profile sent back in
         * the result.
         */
        val PROFILE_KEY = "com.phorest.profile"
        val PROFILE_EDITED_RESULT = "com.phorest.profileEditedResult"
        /**
         * Shares the value 1 with CAMERA_REQUEST_CODE without conflict, since permission results
         * and activity results arrive through separate callbacks.
         */
        private val CAMERA_PERMISSION_REQUEST_CODE = 1
        private val CAMERA_REQUEST_CODE = 1
        private val LOOKING_FOR_REQUEST_CODE = 2
    }
}
