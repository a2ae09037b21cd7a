// Stand-in for the Mapbox Navigation SDK 0.42 (not served): the default off-route engine. A location is off the route when it is
// farther than offRouteThreshold from both the current step's line and the next step's; within
// intersectionRadiusForOffRouteDetection of an intersection or of the next maneuver,
// offRouteThresholdWhenNearIntersection applies instead. Distances with turf, in meters.
package com.mapbox.services.android.navigation.v5.offroute;

import android.location.Location;

import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.StepIntersection;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.navigation.v5.navigation.RouteGeometry;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.List;

public class OffRouteDetector extends OffRoute {

    @Override
    public boolean isUserOffRoute(Location location, RouteProgress routeProgress, MapboxNavigationOptions options) {
        Point user = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        double distance = RouteGeometry.distanceToLine(user, routeProgress.currentStepPoints());
        LegStep upcoming = routeProgress.currentLegProgress().upComingStep();
        int precision = RouteGeometry.precision(routeProgress.directionsRoute());
        if (upcoming != null && upcoming.geometry() != null) {
            distance = Math.min(distance, RouteGeometry.distanceToLine(user, RouteGeometry.decode(upcoming.geometry(), precision)));
        }

        List<Point> nearPoints = new ArrayList<>();
        LegStep current = routeProgress.currentLegProgress().currentStep();
        if (current.intersections() != null) {
            for (StepIntersection intersection : current.intersections()) nearPoints.add(intersection.location());
        }
        if (upcoming != null && upcoming.maneuver() != null) nearPoints.add(upcoming.maneuver().location());
        float threshold = options.offRouteThreshold();
        for (Point point : nearPoints) {
            if (TurfMeasurement.distance(user, point, "meters") <= options.intersectionRadiusForOffRouteDetection()) {
                threshold = options.offRouteThresholdWhenNearIntersection();
                break;
            }
        }
        return distance > threshold;
    }
}
