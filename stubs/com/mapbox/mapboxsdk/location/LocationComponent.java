// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): the user's location on the
// map. Once activated (with a loaded style) and enabled, and while the map view is started, it
// follows the device's location engine (DeviceLocationEngine); the last location is kept
// (getLastKnownLocation) and, in CameraMode.TRACKING, the camera is moved onto each one.
// forceLocationUpdate feeds a location by hand. Nothing is drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {
    private static final String TAG = "Mbgl-LocationComponent";
    private static final long INTERVAL_MS = 1000;

    private final Context context;
    private final MapboxMap mapboxMap;
    private LocationComponentActivationOptions activationOptions;
    private LocationEngine locationEngine;
    private boolean enabled;
    private boolean started;
    private boolean listening;
    private int cameraMode = CameraMode.NONE;
    private Location lastLocation;

    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result.getLastLocation() != null) forceLocationUpdate(result.getLastLocation());
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            Log.w(TAG, "Location engine: " + exception.getMessage());
        }
    };

    public LocationComponent(@NonNull Context context, @NonNull MapboxMap mapboxMap) {
        this.context = context;
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(@NonNull LocationComponentActivationOptions options) {
        if (!options.style().isFullyLoaded()) {
            throw new IllegalArgumentException("Style in LocationComponentActivationOptions isn't fully loaded");
        }
        stopListening();
        activationOptions = options;
        locationEngine = new DeviceLocationEngine(context);
        updateListening();
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        checkActivated();
        enabled = isEnabled;
        updateListening();
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setCameraMode(int cameraMode) {
        checkActivated();
        this.cameraMode = cameraMode;
        if (cameraMode == CameraMode.TRACKING && lastLocation != null) follow(lastLocation);
    }

    public int getCameraMode() {
        return cameraMode;
    }

    @Nullable
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void forceLocationUpdate(@Nullable Location location) {
        if (location == null) return;
        lastLocation = location;
        if (cameraMode == CameraMode.TRACKING) follow(location);
    }

    /** Called by MapView.onStart. */
    public void onStart() {
        started = true;
        updateListening();
    }

    /** Called by MapView.onStop. */
    public void onStop() {
        started = false;
        updateListening();
    }

    /** Called by MapView.onDestroy. */
    public void onDestroy() {
        started = false;
        stopListening();
    }

    /**
     * The camera jumps at once; the SDK's tracking animates it onto each location.
     */
    private void follow(Location location) {
        mapboxMap.setCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude())).build());
    }

    private void checkActivated() {
        if (activationOptions == null) {
            throw new IllegalStateException("The LocationComponent has to be activated with one of the"
                    + " LocationComponent#activateLocationComponent overloads before any other methods are invoked.");
        }
    }

    private void updateListening() {
        if (enabled && started && locationEngine != null) {
            if (listening) return;
            try {
                LocationEngineRequest request = new LocationEngineRequest.Builder(INTERVAL_MS)
                        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(INTERVAL_MS).build();
                locationEngine.requestLocationUpdates(request, callback, Looper.getMainLooper());
                listening = true;
                locationEngine.getLastLocation(callback);
            } catch (SecurityException e) {
                Log.w(TAG, "No location permission: " + e.getMessage());
            }
        } else {
            stopListening();
        }
    }

    private void stopListening() {
        if (listening && locationEngine != null) locationEngine.removeLocationUpdates(callback);
        listening = false;
    }
}
