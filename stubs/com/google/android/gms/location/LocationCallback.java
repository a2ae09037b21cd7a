package com.google.android.gms.location;

/**
 * Stand-in for Google Play services location (a host program on the phone): receives the fixes
 * asked for with {@link FusedLocationProviderClient#requestLocationUpdates}, on the looper given
 * there.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
