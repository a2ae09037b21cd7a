// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): the navigation camera of NavigationView: on the user's location, facing
// the way of travel, closer in and more tilted as the next maneuver nears.
package com.mapbox.services.android.navigation.ui.v5.camera;

import android.location.Location;

import androidx.annotation.NonNull;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;
import com.mapbox.services.android.navigation.v5.navigation.camera.RouteInformation;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public class DynamicCamera extends Camera {
    private final MapboxMap mapboxMap;

    public DynamicCamera(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    @Override
    public double bearing(RouteInformation routeInformation) {
        Location location = routeInformation.location();
        return location != null && location.hasBearing() ? location.getBearing() : mapboxMap.getCameraPosition().bearing;
    }

    @Override
    public Point target(RouteInformation routeInformation) {
        Location location = routeInformation.location();
        return location == null ? null : Point.fromLngLat(location.getLongitude(), location.getLatitude());
    }

    @Override
    public double tilt(RouteInformation routeInformation) {
        // The stub switches at a fixed 150 m before the step's end, to tilt 60 and zoom 17, and
        // otherwise uses 45 and 15, including when there is no progress. Mapbox's DynamicCamera
        // derives these values from the remaining distance within set limits.
        return stepDistanceRemaining(routeInformation) < 150 ? 60 : 45;
    }

    @Override
    public double zoom(RouteInformation routeInformation) {
        return stepDistanceRemaining(routeInformation) < 150 ? 17 : 15;
    }

    private static double stepDistanceRemaining(RouteInformation routeInformation) {
        RouteProgress progress = routeInformation.routeProgress();
        return progress == null ? Double.MAX_VALUE : progress.currentLegProgress().currentStepProgress().distanceRemaining();
    }
}
