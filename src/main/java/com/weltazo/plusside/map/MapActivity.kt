/*
 * Lets the user pick their current location on a map and hand it back to the calling activity.
 * doOnCreate builds a fused location client, a high-accuracy request and a callback, then either
 * asks for fine-location permission or loads the map fragment. Loading the fragment leads to
 * onMapReady, which stores the map and starts updates. Each update redraws one marker and records
 * the point in latLng. Updates stop in onPause and start again in onResume once the map exists,
 * and sendMyLocationClicked returns the last recorded point.
 */
package com.weltazo.plusside.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableFragmentActivity

class MapActivity : RestartableFragmentActivity(), OnMapReadyCallback {

    /**
     * Last fix seen by the callback; while it is null, sendMyLocationClicked does nothing.
     */
    private var latLng: LatLng? = null

    companion object {
        var ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE = 1
            private set
        /**
         * These extra keys hold the same strings as ShowLocationActivity's keys, so that activity
         * can read extras built with them.
         */
        var LAT_KEY = "com.phorest.latitude"
            private set
        var LONG_KEY = "com.phorest.longitude"
            private set
    }

    /**
     * Null until onMapReady; until then the callback's map calls are skipped and onResume does not
     * start updates.
     */
    private var mMap: GoogleMap? = null

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_map)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Updates are asked for about every 10 s, and are never handled more often than every 5 s.
        mLocationRequest = LocationRequest()
        mLocationRequest?.interval = 10000
        mLocationRequest?.fastestInterval = 5000
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Each fix replaces the previous marker: clear() removes it, then one marker is added, the
        // camera is centred on the fix and zoomed to 15.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val latLng = LatLng(locationResult.lastLocation.latitude, locationResult.lastLocation.longitude)
                mMap?.clear()
                mMap?.addMarker(MarkerOptions().position(latLng))
                mMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
                mMap?.moveCamera(CameraUpdateFactory.zoomTo(15F))
                this@MapActivity.latLng = latLng
            }
        }

        // Without the permission the map is loaded later, from onRequestPermissionsResult, and
        // only if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE)
        } else {
            startMap()
        }
    }

    override fun onResume() {
        super.onResume()
        // Once the map is ready, updates start again whenever the activity is back in front.
        mMap?.let { startLocationUpdates() }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the restart in onResume, so no updates arrive while the activity is in the
        // background.
        stopLocationUpdates()
    }

    private fun stopLocationUpdates() {
        // Updates are cancelled by the same callback object that requested them; it is created
        // once in doOnCreate.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
    }

    private fun startLocationUpdates() {
        // With a null looper, callbacks run on the calling thread, here the main thread, where the
        // callback's map calls are made.
        mFusedLocationClient?.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
    }

    private fun startMap() {
        // getMapAsync calls onMapReady on this activity once the map is ready.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // If permission is refused, the map is never loaded, so no updates start and no location
        // can be sent.
        if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_REQUEST_CODE &&
            permissionGranted(grantResults)) {
            startMap()
        } else {
            // This application requires location permissions to function.
            // If the user does not grant location permissions, display a toast.
            Toast.makeText(this@MapActivity,getString(R.string.map_locationPermissionRequired),Toast.LENGTH_LONG).show()
        }
    }

    // An interrupted request gives no results, which is not a grant.
    private fun permissionGranted(grantResults: IntArray) =
        grantResults.isNotEmpty() && grantResults.all { grantResult -> grantResult == PackageManager.PERMISSION_GRANTED }

    /**
     * First start of updates, since onResume skips starting them while mMap is still null.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.mMap = googleMap
        startLocationUpdates()
    }

    /**
     * Sends latitude and longitude as Double extras under LAT_KEY and LONG_KEY with RESULT_OK,
     * then closes.
     */
    fun sendMyLocationClicked(view: View) {
        this.latLng?.let {
            val result = Intent()
            result.putExtra(LAT_KEY, it.latitude)
            result.putExtra(LONG_KEY, it.longitude)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }
}
