package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services location (a host program on the phone): the entry point that
 * hands out a {@link FusedLocationProviderClient}, here one that reads the device's
 * {@link android.location.LocationManager}.
 */
public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
