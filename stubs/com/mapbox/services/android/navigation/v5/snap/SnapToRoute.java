// Stand-in for the Mapbox Navigation SDK 0.42 (not served): the default snap engine: the raw location moved onto the route, either to
// the navigator's snapped position (getSnappedLocationWith) or to the nearest point of the current
// step (getSnappedLocation), with the route's bearing there.
package com.mapbox.services.android.navigation.v5.snap;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Point;
import com.mapbox.navigator.FixLocation;
import com.mapbox.navigator.NavigationStatus;
import com.mapbox.services.android.navigation.v5.navigation.RouteGeometry;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public class SnapToRoute extends Snap {

    @Nullable
    public Location getSnappedLocationWith(@NonNull NavigationStatus status, @NonNull Location rawLocation) {
        FixLocation fix = status.getLocation();
        Location snapped = new Location(rawLocation);
        snapped.setLatitude(fix.getCoordinate().latitude());
        snapped.setLongitude(fix.getCoordinate().longitude());
        if (fix.getBearing() != null) snapped.setBearing(fix.getBearing());
        snapped.setTime(fix.getTime().getTime());
        return snapped;
    }

    @Nullable
    @Override
    public Location getSnappedLocation(@NonNull Location rawLocation, @NonNull RouteProgress routeProgress) {
        if (routeProgress.currentStepPoints().isEmpty()) return rawLocation;
        Point raw = Point.fromLngLat(rawLocation.getLongitude(), rawLocation.getLatitude());
        RouteGeometry.LinePosition position = RouteGeometry.nearest(raw, routeProgress.currentStepPoints());
        Location snapped = new Location(rawLocation);
        snapped.setLatitude(position.point.latitude());
        snapped.setLongitude(position.point.longitude());
        if (position.bearing != null) snapped.setBearing(position.bearing);
        return snapped;
    }
}
