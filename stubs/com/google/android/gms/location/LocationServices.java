/*
 * Stand-in for Google Play services location, which works only through the Play services app of a
 * device: fixes come from Android's own LocationManager (GPS provider).
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
