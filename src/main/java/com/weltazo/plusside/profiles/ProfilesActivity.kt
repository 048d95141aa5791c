/*
 * Shows a three-column grid of partner profiles loaded from the server and keeps it current while
 * the activity lives. On creation it asks for fine location, posts each location fix to the
 * server, and then reloads the grid. Once location is requested or refused, a single-thread
 * scheduler starts three background services every 5 minutes, and a one-shot task refreshes after
 * 5 s if no fix has arrived. A stored unregistered device token is sent for push registration, and
 * a Realm change listener on unread notifications animates the message button's tint. Loaded
 * profiles are also copied onto matching stored conversations, and a favourites toggle reloads the
 * grid with a filter.
 */
package com.weltazo.plusside.profiles

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.common.collect.ArrayListMultimap
import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableActivity
import com.weltazo.plusside.conversations.BackgroundDeliveryReportReaderService
import com.weltazo.plusside.conversations.BackgroundMessageReaderService
import com.weltazo.plusside.conversations.BackgroundMessageSenderService
import com.weltazo.plusside.conversations.ConversationsActivity
import com.weltazo.plusside.domain.Profile
import com.weltazo.plusside.parsing.ProfileParser
import com.weltazo.plusside.parsing.ResourceListParser
import com.weltazo.plusside.realm.Conversation
import com.weltazo.plusside.realm.PartnerProfile
import com.weltazo.plusside.realm.UnreadMessageNotification
import com.weltazo.plusside.realm.UnregisteredDeviceToken
import com.weltazo.plusside.rest.Authentication
import com.weltazo.plusside.rest.RestClient
import com.weltazo.plusside.utils.AlertUtils
import com.squareup.picasso.Picasso

import io.realm.Realm
import io.realm.RealmResults

import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_profiles.*

@Suppress("NAME_SHADOWING")
class ProfilesActivity : RestartableActivity() {

	private var broadcastReceiver: BroadcastReceiver? = null
	private var mFusedLocationClient: FusedLocationProviderClient? = null
	private var mLocationCallback: LocationCallback? = null
	private var mLocationRequest: LocationRequest? = null

	private var adapter: ProfilesAdapter? = null
	private var profiles: MutableList<Profile>? = null
	private var scheduledFuture: ScheduledFuture<*>? = null
	private var scheduler: ScheduledExecutorService? = null
	// Set by the first location fix; while false, the 5-second fallback in startTimedTasks
	// performs the first refresh itself.
	private var started = false
	internal var realm: Realm? = null
	private var unreadNotificationQuery: RealmResults<UnreadMessageNotification>? = null
	private var showingFavourites = false

	override fun doOnCreate(savedInstanceState: Bundle?) {
		setContentView(R.layout.activity_profiles)
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = ContextCompat.getColor(this, R.color.profiles_gridBackground)
		}

		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
		mLocationRequest = LocationRequest()
		// 300000 ms is 5 minutes; with the fastest interval also at 5 minutes, fixes arrive no
		// more often than the timed service runs.
		mLocationRequest?.interval = 300000
		mLocationRequest?.fastestInterval = 300000
		mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

		mLocationCallback = object : LocationCallback() {
			override fun onLocationResult(locationResult: LocationResult) {
				// Every fix posts the coordinates to the server, and the grid is reloaded
				// afterwards.
				updateLocation(
					locationResult.lastLocation.latitude,
					locationResult.lastLocation.longitude
				)
			}
		}

		adapter = ProfilesAdapter()
		val numberOfColumns = 3
		recyclerView.layoutManager = GridLayoutManager(this, numberOfColumns)
		recyclerView.adapter = adapter

		val spacingInPixels = resources.getDimensionPixelSize(R.dimen.spacing)
		recyclerView.addItemDecoration(SpacesItemDecoration(spacingInPixels))

		broadcastReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context?, intent: Intent?) {
				// Any local PROFILE_BLOCKED_INTENT broadcast reloads the grid, so a blocked
				// profile drops out of it.
				refresh()
			}
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(
			broadcastReceiver,
			IntentFilter(BlockController.PROFILE_BLOCKED_INTENT)
		)
		val realm = Realm.getDefaultInstance()
		this.realm = realm
		unreadNotificationQuery = realm.where(UnreadMessageNotification::class.java).findAll()
		// The results are kept in a field so the query and its listener stay referenced; any
		// insert or delete of an unread notification re-runs the tint logic.
		unreadNotificationQuery!!.addChangeListener { updateUnreadIndicator() }

		// Must come after the Realm is opened, because the timed tasks it may start read the
		// device token from this.realm.
		startLocationUpdates()
	}

	override fun onDestroy() {
		super.onDestroy()
		// cancel(true) interrupts a tick that is starting services; shutdownNow also drops the
		// pending 5-second fallback.
		scheduledFuture?.cancel(true)
		scheduler?.shutdownNow()
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
		realm?.close()
		// Registration callbacks that arrive later find no Realm and do nothing.
		realm = null
		stopLocationUpdates()
	}

	override fun onResume() {
		super.onResume()
		updateUnreadIndicator()
	}

	private fun stopLocationUpdates() {
		mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
	}

	@SuppressLint("MissingPermission")
	private fun startLocationUpdates() {
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.ACCESS_FINE_LOCATION
			) != PackageManager.PERMISSION_GRANTED
		) {
			ActivityCompat.requestPermissions(
				this, arrayOf(
					Manifest.permission.ACCESS_FINE_LOCATION
				), ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE
			)
		} else {
			mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
			// Timed tasks start only after updates are requested, or from the denial branch in
			// onRequestPermissionsResult.
			startTimedTasks()
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE && permissionGranted(grantResults)) {
			// starts the timed tasks itself
			startLocationUpdates()
		} else {
			// When permission is refused, the grid still loads: the timed tasks run, and the
			// 5-second fallback refreshes without any location.
			Toast.makeText(
				this, getString(R.string.map_locationPermissionRequired),
				Toast.LENGTH_LONG
			).show()
			startTimedTasks()
		}
	}

	// Returns true only if no entry is a denial; an empty array yields true, and
	// startLocationUpdates then re-checks the real permission itself.
	private fun permissionGranted(grantResults: IntArray): Boolean {
		for (grantResult in grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return false
			}
		}
		return true
	}

	fun startTimedTasks() {
		registerPushNotifications()
		val scheduler = Executors.newSingleThreadScheduledExecutor()
		this.scheduler = scheduler
		// First run is immediate (delay 0), then every 5 minutes, matching the location interval.
		// This repeating task is held in scheduledFuture; onDestroy cancels it and shuts the
		// scheduler down, with the fallback below and its thread.
		scheduledFuture = scheduler.scheduleAtFixedRate({
			// Each tick starts the message reader, the delivery report reader and the message
			// sender, in that order, from the scheduler thread.
			var intent = Intent(this@ProfilesActivity, BackgroundMessageReaderService::class.java)
			startService(intent)

			intent = Intent(
				this@ProfilesActivity,
				BackgroundDeliveryReportReaderService::class.java
			)
			startService(intent)

			intent = Intent(
				this@ProfilesActivity,
				BackgroundMessageSenderService::class.java
			)
			startService(intent)
		}, 0, 5, TimeUnit.MINUTES)
		// falls back to a plain refresh if no location update arrived yet
		scheduler.schedule({
			if (!started) {
				refresh()
			}
		}, 5, TimeUnit.SECONDS)
	}

	internal fun registerPushNotifications(showWelcome: Boolean = true) {
		// Returns null when the activity Realm is already closed and nulled, which skips
		// registration entirely.
		val unregisteredDeviceToken =
			realm?.where(UnregisteredDeviceToken::class.java)?.findFirst()
		// This block runs only while an UnregisteredDeviceToken row exists. The first callback
		// retries in 5 s by calling this method again, without the welcome alert. The second
		// callback deletes the stored token, so later calls skip the whole block.
		if (unregisteredDeviceToken != null) {
			if (showWelcome) AlertUtils.showTextAlert(
				this, "Welcome!",
				"Welcome to Plus Side, the elegant new app for HIV+ dating! Our app is new so please create a profile by tapping the top left square and join our growing community!"
			)

			// Needs a signed-in user with a pushNotificationRegistration link; if either is
			// missing, the !! operators throw.
			val pushNotificationRegistrationLink =
				Authentication.user!!.links!!["pushNotificationRegistration"]!!
			val deviceToken = unregisteredDeviceToken.deviceToken!!
			// The server receives the stored token and a fixed os value of android, as form fields
			// in insertion order.
			val formParams = linkedMapOf("device_token" to deviceToken, "os" to "android")
			RestClient.postFormParamsAsync(
				pushNotificationRegistrationLink,
				null,
				formParams,
				{
					profiles_favouritesButton.postDelayed({ registerPushNotifications(false) }, 5000)
				},
				{
					realm?.executeTransaction {
						// Re-queries inside the transaction instead of reusing the object read
						// earlier, since that earlier object may already have been deleted.
						val unregisteredTokens = realm?.where(UnregisteredDeviceToken::class.java)
						val unregisteredToken = unregisteredTokens?.findFirst()
						unregisteredToken?.deleteFromRealm()
					}
				})
		}
	}

	fun refresh() {
		// Does nothing when no user is signed in or the user has no profiles link.
		Authentication.user?.links?.get("profiles")?.let {
			loadProfiles(it)
		}
	}

	private fun updateLocation(latitude: Double, longitude: Double) {
		started = true
		val formParams = linkedMapOf(
			"latitude" to latitude.toString(), "longitude" to longitude.toString()
		)
		val locationUpdateLink = Authentication.user!!.links!!["locationUpdate"]!!
		// Both callbacks refresh, so the grid reloads whether or not the server accepted the
		// location.
		RestClient.postFormParamsAsync(locationUpdateLink, null, formParams, { refresh() }, { refresh() })
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == PROFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// A null data Intent or a missing extra both count as not edited, so no reload
			// happens.
			val edited = data?.getBooleanExtra(EditProfileActivity.PROFILE_EDITED_RESULT, false)
			if (edited?:false) {
				refresh()
			}
		}
	}

	internal fun loadProfiles(profilesLink: String) {
		val queryParams = ArrayListMultimap.create<String, String>()
		if (showingFavourites) {
			// Only the favourites view adds the filter; for example, toggling on sends
			// favourites=true, and toggling off sends no query parameters.
			queryParams.put("favourites", "true")
		}
		RestClient.getResourceAsync(profilesLink, queryParams,
			ResourceListParser(ProfileParser()),
			failedCallback = {
				profiles_favouritesButton.postDelayed(
					{ loadProfiles(profilesLink) },
					5000
				)
			},
			successCallback = { profileList ->
				profiles = profileList?.resources
				profiles_progressBar.visibility = View.GONE
				adapter?.notifyDataSetChanged()
				updateStoredProfiles(profiles?: ArrayList())
			})
	}

	// Runs asynchronously on a background Realm and only touches profiles whose userId matches a
	// Conversation's partnerUserId; other profiles are ignored.
	fun updateStoredProfiles(profiles: List<Profile>) {
		Realm.getDefaultInstance().use {
			it.executeTransactionAsync { realm ->
				for (profile in profiles) {
					val conversation = realm.where(Conversation::class.java).equalTo(
						"partnerUserId",
						profile.userId
					).findFirst()
					if (conversation != null) {
						// Creates and attaches a managed PartnerProfile only once per
						// conversation; afterwards the existing one is just updated in place.
						if (conversation.partnerProfile == null) {
							val partnerProfile = PartnerProfile(profile)
							conversation.partnerProfile = realm.copyToRealm(partnerProfile)
						}
						conversation.partnerProfile?.updateWithProfileProperties(profile)
					}
				}
			}
		}
	}

	fun messageButtonClicked(view: View) {
		val intent = Intent(this, ConversationsActivity::class.java)
		startActivity(intent)
	}

	fun favouritesButtonClicked(view: View) {
		// Both branches refresh, so each tap reloads the grid with or without the favourites
		// filter and swaps the icon to match.
		showingFavourites = !showingFavourites
		if (showingFavourites) {
			profiles_favouritesButton.setImageDrawable(
				ContextCompat.getDrawable(
					this,
					R.drawable.favourite_selected
				)
			)
			refresh()
		} else {
			profiles_favouritesButton.setImageDrawable(
				ContextCompat.getDrawable(
					this,
					R.drawable.favourite_deselected
				)
			)
			refresh()
		}
	}

	inner class ProfilesAdapter : RecyclerView.Adapter<ProfilesAdapter.ViewHolder>() {
		private val mInflater: LayoutInflater = LayoutInflater.from(this@ProfilesActivity)

		// inflates the cell layout from xml when needed
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val view = mInflater.inflate(R.layout.profiles_cell, parent, false)
			return ViewHolder(view)
		}

		// binds the profile data to each cell
		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			val profile = profiles?.get(position)
			val thumbnailUrl = profile?.thumbnailUrl
			// Clears the recycled cell first so an old thumbnail does not show while the new image
			// loads.
			holder.profileThumbnailsImageView.setImageDrawable(null)
			if (thumbnailUrl != null) {
				// Both a remote thumbnail and the local placeholder go through the same
				// rounded-corner, fit and centre-crop chain, so cells look alike.
				Picasso.with(this@ProfilesActivity).load(thumbnailUrl)
					.transform(RoundedCornerTransform()).fit().centerCrop()
					.into(holder.profileThumbnailsImageView)
			} else {
				Picasso.with(this@ProfilesActivity)
					.load(R.drawable.placeholder)
					.transform(RoundedCornerTransform()).fit().centerCrop()
					.into(holder.profileThumbnailsImageView)
			}
			// Only the first cell, the top-left one in the three-column grid, shows the cog; other
			// cells use INVISIBLE so their layout space is kept.
			if (position == 0) {
				holder.cogImageView.visibility = View.VISIBLE
			} else {
				holder.cogImageView.visibility = View.INVISIBLE
			}
			holder.displayName.text = profile?.displayName
		}

		// total number of cells
		override fun getItemCount(): Int {
			// Zero until the first successful load assigns profiles.
			return profiles?.size ?: 0
		}

		// stores and recycles views as they are scrolled off screen
		inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
			var profileThumbnailsImageView: ImageView = itemView.findViewById(R.id.profiles_thumbnailImageView)
			var cogImageView: ImageView = itemView.findViewById(R.id.profiles_cogImageView)
			var displayName: TextView = itemView.findViewById(R.id.profiles_displayName)

			init {
				itemView.setOnClickListener(this)
			}

			override fun onClick(view: View) {
				// adapterPosition reads the cell's current position at click time, not the
				// position it was bound with.
				val i = adapterPosition
				val profile = profiles?.get(i)
				val intent = Intent(this@ProfilesActivity, ProfileActivity::class.java)
				intent.putExtra(ProfileActivity.PROFILE_KEY, profile)
				// Launched with PROFILE_REQUEST_CODE so onActivityResult can tell this result
				// apart and refresh when the profile reports an edit.
				startActivityForResult(intent, PROFILE_REQUEST_CODE)
			}
		}

	}

	companion object {
		/**
		 * 1 for the location permission request; PROFILE_REQUEST_CODE is 0. The two values keep
		 * the callbacks for the two requests apart.
		 */
		var ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE = 1
		val PROFILE_REQUEST_CODE = 0
	}

	fun updateUnreadIndicator() {
		// Resets to the primary tint first so the button goes back to normal once all
		// notifications are gone.
		profiles_messageButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this,
			R.color.colorPrimary)
		)
		Realm.getDefaultInstance().use { realm ->
			val unreadMessageNotification = realm.where(UnreadMessageNotification::class.java)
				.findFirst()
			if (unreadMessageNotification != null) {
				val colorFrom = ContextCompat.getColor(this, R.color.colorPrimary)
				val colorTo = ContextCompat.getColor(this, R.color.profiles_messageWaiting)
				// Fades from the primary colour to the waiting colour over 1000 ms and then stays
				// on the waiting colour; this runs on each resume and on each change to the
				// notifications.
				val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
				colorAnimation.duration = 1000
				colorAnimation.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animator -> profiles_messageButton.backgroundTintList = ColorStateList.valueOf(animator.animatedValue as Int) })
				colorAnimation.start()
			}
		}
	}
}
