/*
 * Wraps the fused location provider so an Activity receives position fixes through the
 * LocationUpdate callback. startLocationManager passes on the cached last location once, then asks
 * for high-accuracy updates about every 3 seconds, delivered on the main thread. Each non-null fix
 * is stored as lastKnownLocation and forwarded to the listener. isUpdatingLocation stops start and
 * stop from registering or removing the callback twice.
 */
package it.ikon.isonzoxr.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class CustomLocationManager {
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private Activity context;
    private boolean isUpdatingLocation = false;
    private Location lastKnownLocation;
    private LocationUpdate locationUpdate;

    public CustomLocationManager(Activity context) {
        this.context = context;
    }

    public void setOnLocationUpdated(LocationUpdate locationUpdate) {
        this.locationUpdate = locationUpdate;
    }

    public void stopUpdatingLocation() {
        if (!isUpdatingLocation)
            return;
        if (fusedLocationClient != null
                && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            isUpdatingLocation = false;
        }
    }


    /**
     * Callers must hold location permission first, since the check is suppressed here. A second
     * call while updates are running returns at once, so only one callback is registered at a
     * time.
     */
    @SuppressLint("MissingPermission")
    public void startLocationManager() {
        if (isUpdatingLocation)
            return;
        isUpdatingLocation = true;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(3000);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                // Batches without a fix are dropped, leaving the previous location in place.
                if (locationResult == null || locationResult.getLastLocation() == null)
                    return;
                lastKnownLocation = locationResult.getLastLocation();
                if (locationUpdate != null) {
                    locationUpdate.onLocationUpdate(lastKnownLocation);
                }
            }
        };

        // Bound to the Activity, so the listener is removed when it stops; a null cached location
        // is ignored.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this.context, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            lastKnownLocation = location;
                            if (locationUpdate != null) {
                                locationUpdate.onLocationUpdate(lastKnownLocation);
                            }
                        }
                    }
                });

        fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback, Looper.getMainLooper());
    }

    /**
     * Null until the first fix arrives from either source.
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public interface LocationUpdate {
        public void onLocationUpdate(Location location);
    }
}
