// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): the default location engine
// of the stand-ins (the SDK picks one from the device). It follows android.location.LocationManager:
// the GPS provider is asked for fixes, and every provider's fixes are taken through the passive
// provider (the same fix reported twice is passed on once). Missing permission raises
// SecurityException, as in the SDK.
package com.mapbox.mapboxsdk.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class DeviceLocationEngine implements LocationEngine {
    private final LocationManager locationManager;
    private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners = new HashMap<>();

    public DeviceLocationEngine(@NonNull Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
        Location best = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        if (best != null) {
            callback.onSuccess(LocationEngineResult.create(best));
        } else {
            callback.onFailure(new Exception("No last known location"));
        }
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request,
                                       @NonNull LocationEngineCallback<LocationEngineResult> callback,
                                       Looper looper) throws SecurityException {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private Location last;

            @Override
            public void onLocationChanged(@NonNull Location location) {
                if (last != null && last.getTime() == location.getTime() && last.getLatitude() == location.getLatitude()
                        && last.getLongitude() == location.getLongitude()) {
                    return;
                }
                last = location;
                callback.onSuccess(LocationEngineResult.create(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
            }
        };
        Looper target = looper != null ? looper : Looper.getMainLooper();
        // The request's priority and fastest interval are never read: GPS is asked whenever the
        // device has it, where the SDK's Android engine picks its provider from the priority.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                    request.getDisplacement(), listener, target);
        }
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0,
                request.getDisplacement(), listener, target);
        listeners.put(callback, listener);
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, PendingIntent pendingIntent) throws SecurityException {
        // Unlike the callback form, this doesn't check for GPS first, so on a device without it
        // LocationManager throws IllegalArgumentException.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getDisplacement(), pendingIntent);
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        if (pendingIntent != null) locationManager.removeUpdates(pendingIntent);
    }
}
