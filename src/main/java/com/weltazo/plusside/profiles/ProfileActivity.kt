/*
 * Shows one user's profile, taken from an intent extra or loaded by user id through ProfileLoader,
 * and fills the image, text and favourite views from it. An own profile gets the edit layout and
 * other profiles get the message button. Editing through EditProfileActivity or toggling the
 * favourite sets profileEdited, and onBackPressed returns that flag to the caller. A local
 * broadcast receiver is registered in doOnCreate and unregistered in onDestroy; it closes the
 * screen when the shown user is blocked.
 */
package com.weltazo.plusside.profiles

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.Bundle
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.PopupMenu
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.weltazo.plusside.conversations.ConversationActivity
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.utils.AlertUtils
import com.weltazo.plusside.utils.FormatUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : RestartableActivity(), PopupMenu.OnMenuItemClickListener {
    companion object {
        val EDIT_PROFILE_REQUEST_CODE = 0
        val PROFILE_KEY = "com.phorest.profile"
        val USER_ID_KEY = "com.phorest.userId"
    }

    // Set after an edit result or a favourite toggle and returned in onBackPressed, so the caller
    // can tell whether to refresh.
    var profileEdited = false
    var profile: Profile? = null
    // Mirrors the favourite button's drawable; favouriteButtonClicked flips it before the network
    // call and setFavouriteSelected settles it afterwards.
    var isFavourite = false
    var broadcastReceiver : BroadcastReceiver? = null

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_profile)
        profile = intent.getSerializableExtra(PROFILE_KEY) as Profile?
        val loggedInUserId = Authentication.user?.id
        // Decided once, before any load by id, and not redone afterwards: a null profile gives a
        // null userId, which matches only when no user is logged in either.
        if (profile?.userId == loggedInUserId) {
            profile_editProfileLayout.visibility = View.VISIBLE
            profile_messageButton.visibility = View.GONE
        } else {
            profile_editProfileLayout.visibility = View.GONE
            profile_messageButton.visibility = View.VISIBLE
        }
        updateViewWithProfile()

        // The listener removes itself on its first call, so the spacer is sized once after the
        // first layout pass; the removal method was renamed at Jelly Bean, hence the version
        // check.
        visibleLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    visibleLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                else
                    visibleLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)

                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)

                // Size the spacer so the top content can be scrolled up to fill the screen
                val height = size.y - getStatusBarHeight()
                val topContentHeight = visibleLayout.measuredHeight + profile_editProfileLayout.measuredHeight

                // With a 1920 px screen and a 75 px status bar, height is 1845; with 600 px of
                // visible layout and 200 px of edit layout, the spacer gets 1845 - 800 = 1045 px,
                // and one second later the view scrolls to 800 / 5 = 160 px.
                spacerView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height - topContentHeight)
                visibleLayout.postDelayed({
                    profile_scrollView.smoothScrollTo(0, topContentHeight / 5)
                }, 1000)
            }
        })

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra reads as 0, and a null intent gives null, which matches only if
                // the profile or its userId is also null.
                val blockedUserId = intent?.getLongExtra(BlockController.BLOCKED_USER_ID_KEY, 0)
                if (blockedUserId == profile?.userId) {
                    finish()
                }
            }
        }
        val intentFilter = IntentFilter(BlockController.PROFILE_BLOCKED_INTENT)
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in doOnCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onBackPressed() {
        val data = Intent()
        data.putExtra(EditProfileActivity.PROFILE_EDITED_RESULT, profileEdited)
        this.setResult(Activity.RESULT_OK, data)
        super.onBackPressed()
    }

    fun updateViewWithProfile() {
        if (profile == null) {
            // With no profile, the screen loads by the USER_ID_KEY extra (0 if absent). On failure
            // it calls itself again after 5 seconds, and on success it stores the result and calls
            // itself again, which then takes the display branch.
            ProfileLoader.loadProfile(intent.getLongExtra(USER_ID_KEY, 0), failed = {
                // Retry loading after a delay
                profile_messageButton.postDelayed({
                    updateViewWithProfile()
                }, 5000)
            }, completion = {
                profile = it
                updateViewWithProfile()
            })
        } else {
            // Loads the thumbnail first and, only once it shows, the full-size image into the same
            // view; noPlaceholder keeps the thumbnail visible until the larger image replaces it.
            Picasso.with(this)
                    .load(profile?.thumbnailUrl)
                    .fit()
                    .centerCrop()
                    .into(profileImageView, object : Callback {
                        override fun onSuccess() {
                            Picasso.with(this@ProfileActivity)
                                    .load(profile?.fullSizeUrl)
                                    .fit()
                                    .noPlaceholder()
                                    .centerCrop()
                                    .into(profileImageView)
                        }

                        override fun onError() {
                            Log.d("PROFILE_ACTIVITY", "wtf")
                        }

                    })
            displayNameTextView.text = profile?.displayName
            descriptionTextView.text = profile?.description
            val age = profile?.age
            if (age == null) {
                ageTextView.visibility = View.GONE
            } else {
                ageTextView.text = age.toString()
                ageTextView.visibility = View.VISIBLE
            }
            // A missing distance is shown as 0.0 rather than left blank.
            distanceTextView.text = FormatUtils.format(profile?.distanceKm ?: 0.0)
            if (profile != null) {
                statsTextView.text = FormatUtils.formatStats(profile!!)
                // The !! here throws if the loaded profile has no lookingFor value.
                lookingForTextView.text = FormatUtils.format(profile?.lookingFor!!)
            }
            // Takes the initial favourite state from the profile; a null flag counts as not
            // favourite.
            setFavouriteSelected(profile?.favourite ?: false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == EDIT_PROFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Replaces the shown profile with the edited copy; if the result carries no profile,
            // profile becomes null and updateViewWithProfile falls back to loading by id.
            profile = data?.getSerializableExtra(EditProfileActivity.PROFILE_KEY) as Profile?
            profileEdited = true
            updateViewWithProfile()
        }
    }

    fun getStatusBarHeight(): Int {
        var result = 0
        // Looks up the platform's status bar dimension by name; if it is not found the id is 0 and
        // the height stays 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun editProfileClicked(view: View) {
        val intent = Intent(this, EditProfileActivity::class.java)
        intent.putExtra(EditProfileActivity.PROFILE_KEY, profile)
        // The edited profile comes back through onActivityResult under EDIT_PROFILE_REQUEST_CODE.
        startActivityForResult(intent, EDIT_PROFILE_REQUEST_CODE)
    }

    fun messageButtonClicked(view: View) {
        val intent = Intent(this, ConversationActivity::class.java)
        intent.putExtra(ConversationActivity.PROFILE_KEY, profile)
        startActivity(intent)
    }

    fun reportBlockClicked(view: View) {
        val popup = PopupMenu(this, view)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.report_block_menu, popup.menu)
        popup.setOnMenuItemClickListener(this)
        popup.show()

    }

    fun favouriteButtonClicked(view: View) {
        val profile = profile ?: return
        // The state and drawable flip at once; each handler then calls setFavouriteSelected with
        // the server outcome, which reverts the change on failure.
        isFavourite = !isFavourite
        if (isFavourite) {
            profile_favouriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.favourite_selected))
            FavouriteController.addFavourite(profile, completionHandler = {
                setFavouriteSelected(true)
            }, failedHandler = {
                setFavouriteSelected(false)
            })
        } else {
            profile_favouriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.favourite_deselected))
            FavouriteController.deleteFavourite(profile, completionHandler = {
                setFavouriteSelected(false)
            }, failedHandler = {
                setFavouriteSelected(true)
            })
        }
        // Set as soon as a toggle is attempted, whether or not the request later succeeds.
        profileEdited = true

    }

    fun setFavouriteSelected(selected : Boolean) {
        isFavourite = selected
        if (isFavourite) {
            profile_favouriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.favourite_selected))
        } else {

            profile_favouriteButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.favourite_deselected))
        }
    }

    // Returning true marks the click as handled; unknown items return false.
    override fun onMenuItemClick(item: MenuItem) : Boolean{
        // Nothing can be blocked or reported before the profile has loaded.
        val profile = profile ?: return true
        return when (item.itemId) {
            R.id.profile_block -> {
                // Only failure is handled here, with an alert to retry; the screen itself closes
                // when the block broadcast reaches the receiver registered in doOnCreate.
                BlockController.block(this, profile, failedHandler = {
                    AlertUtils.showTextAlert(this, "", "A network error occurred. Please try again")
                })
                true
            }
            R.id.profile_report -> {
                val intent = Intent(this, ReportActivity::class.java)
                // The report is keyed by the profile's id, not its userId.
                intent.putExtra(ReportActivity.TO_REPORT_PROFILE_ID_KEY, profile.id)
                startActivity(intent)
                true
            }
            else -> false
        }
    }

}
