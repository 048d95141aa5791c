/*
 * Stand-in for Google Maps (Play services), which needs the Play services app of a device and
 * Google's map servers: the map keeps its markers and camera and shows them as text.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
