/*
 * Replaces the navigation library's snapping step with a pass-through. Both overrides return the
 * raw GPS location unchanged, so progress is computed from unsnapped fixes. getSnappedLocationWith
 * also builds the location the navigator would have snapped to, and stores it on the owning
 * fragment's lastSnappedLocation for the fragment's debug overlay.
 */
package it.ikon.isonzoxr.ui.fragments;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.mapbox.geojson.Point;
import com.mapbox.navigator.FixLocation;
import com.mapbox.navigator.NavigationStatus;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.snap.SnapToRoute;

class FragmentSnapToRoute extends SnapToRoute {

    final MapBoxNavigationViewFragment fragment;

    FragmentSnapToRoute(MapBoxNavigationViewFragment fragment) {
        this.fragment = fragment;
    }

    @Nullable
    @Override
    public Location getSnappedLocationWith(@NonNull NavigationStatus status,
                                           @NonNull Location rawLocation) {

        // keep the snapped location for debugging, navigation goes on with the raw one
        fragment.lastSnappedLocation = buildSnappedLocation(status, rawLocation);

        try {
            SphericalUtil.computeDistanceBetween(
                    new LatLng(fragment.lastSnappedLocation.getLatitude(), fragment.lastSnappedLocation.getLongitude()),
                    new LatLng(rawLocation.getLatitude(), rawLocation.getLongitude()));
        }
        catch (Exception ex){}

        return rawLocation;
    }

    /**
     * Starts from a copy of rawLocation, so accuracy, altitude, speed and provider carry over. It
     * then takes latitude, longitude and time from the navigator's fix. The bearing is replaced
     * only when the fix has one; a null bearing keeps the raw bearing.
     */
    private Location buildSnappedLocation(NavigationStatus status, Location rawLocation) {
        Location snappedLocation = new Location(rawLocation);
        FixLocation fixLocation = status.getLocation();
        Point pt = fixLocation.getCoordinate();
        snappedLocation.setLatitude(pt.latitude());
        snappedLocation.setLongitude(pt.longitude());
        Float bearing = fixLocation.getBearing();
        if (bearing != null) {
            snappedLocation.setBearing(bearing.floatValue());
        }
        snappedLocation.setTime(fixLocation.getTime().getTime());
        return snappedLocation;
    }

    @Nullable
    @Override
    public Location getSnappedLocation(@NonNull Location rawLocation,
                                       @NonNull RouteProgress routeProgress) {
        // Also a pass-through, so either entry point the library calls yields the raw fix.
        return rawLocation;
    }
}
