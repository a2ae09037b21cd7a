package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services location (a host program on the phone): the fused location
 * client, done over the device's {@link LocationManager}. A high-accuracy request listens to the
 * GPS and network providers, any other priority to the network provider; every fix they report is
 * handed to the {@link LocationCallback} on the looper given. The last location is the newest fix
 * the providers know. The results are real play-services {@link Task}s.
 */
public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocation";

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix known to the providers; the result is null when there is none. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        try {
            Location newest = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null
                        || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            }
            result.setResult(newest);
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            result.setException(e);
        }
        return result.getTask();
    }

    /**
     * Delivers the providers' fixes to the callback on the looper (the calling thread's when
     * null). Asking again with the same callback replaces its earlier request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        removeListener(callback);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix arrives alone, one location per result, while Play services can batch
                // several fixes into one result; with high accuracy, GPS and network fixes come
                // through separately instead of being fused into one.
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            for (String provider : providersFor(request.getPriority())) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            }
            listeners.put(callback, listener);
            result.setResult(null);
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            locationManager.removeUpdates(listener);
            result.setException(e);
        }
        return result.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        removeListener(callback);
        result.setResult(null);
        return result.getTask();
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    private List<String> providersFor(int priority) {
        List<String> wanted = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        wanted.add(LocationManager.NETWORK_PROVIDER);
        wanted.retainAll(locationManager.getAllProviders());
        return wanted;
    }
}
