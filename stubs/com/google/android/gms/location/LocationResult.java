/*
 * Stand-in for Google Play services location, which works only through the Play services app of a
 * device: fixes come from Android's own LocationManager (GPS provider).
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** The newest fix. */
    public Location getLastLocation() {
        return locations.get(locations.size() - 1);
    }
}
