/*
 * Shows one fixed point on a map, taken from the launching intent. doOnCreate loads the layout and
 * asks the map fragment for its map. onMapReady then reads the latitude and longitude extras,
 * places a single marker and centres the camera at zoom 15, and the view never changes after that.
 */
package com.weltazo.plusside.map

import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.weltazo.plusside.R
import com.weltazo.plusside.activity.RestartableFragmentActivity

class ShowLocationActivity : RestartableFragmentActivity(), OnMapReadyCallback {

    companion object {
        /**
         * Same key strings as MapActivity, so its returned extras can be passed here unchanged.
         */
        var LAT_KEY = "com.phorest.latitude"
            private set
        var LONG_KEY = "com.phorest.longitude"
            private set
    }

    private var mMap: GoogleMap? = null

    override fun doOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_show_location)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.mMap = googleMap
        // Add a marker at the passed location and move the camera
        val latitude = intent.getDoubleExtra(LAT_KEY, 0.0)
        val longitude = intent.getDoubleExtra(LONG_KEY, 0.0)
        val point = LatLng(latitude, longitude)
        // mMap was assigned from the non-null googleMap just above, so these !! cannot fail.
        mMap!!.addMarker(MarkerOptions().position(point))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(point))
        mMap!!.moveCamera(CameraUpdateFactory.zoomTo(15F))

    }
}
