/*
 * Stand-in for Google Maps (Play services), which needs the Play services app of a device and
 * Google's map servers: the map keeps its markers and camera and shows them as text.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new target, a new zoom, or both. */
public class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
