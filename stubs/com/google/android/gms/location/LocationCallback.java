/*
 * Stand-in for Google Play services location, which works only through the Play services app of a
 * device: fixes come from Android's own LocationManager (GPS provider).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
