// Stand-in for the Mapbox Navigation SDK 0.42 (not served): the user's progress on a DirectionsRoute for one location: leg and step
// indexes, meters travelled and remaining for the route, the leg and the step (measured along
// the route geometry), the waypoints left, the current step's points and the state.
package com.mapbox.services.android.navigation.v5.routeprogress;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.Point;

import java.util.List;

public class RouteProgress {
    private final DirectionsRoute route;
    private final int legIndex;
    private final double routeLength;
    private final double distanceRemaining;
    private final RouteLegProgress legProgress;
    private final List<Point> currentStepPoints;
    private final RouteProgressState state;

    public RouteProgress(DirectionsRoute route, int legIndex, double routeLength, double distanceRemaining,
                         RouteLegProgress legProgress, List<Point> currentStepPoints, RouteProgressState state) {
        this.route = route;
        this.legIndex = legIndex;
        this.routeLength = routeLength;
        this.distanceRemaining = distanceRemaining;
        this.legProgress = legProgress;
        this.currentStepPoints = currentStepPoints;
        this.state = state;
    }

    public DirectionsRoute directionsRoute() {
        return route;
    }

    public int legIndex() {
        return legIndex;
    }

    public RouteLeg currentLeg() {
        return route.legs().get(legIndex);
    }

    public RouteLegProgress currentLegProgress() {
        return legProgress;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }

    public double distanceTraveled() {
        return Math.max(0, routeLength - distanceRemaining);
    }

    /** Legs not finished yet, the current one included: each ends at a waypoint. */
    public int remainingWaypoints() {
        return route.legs().size() - legIndex;
    }

    public List<Point> currentStepPoints() {
        return currentStepPoints;
    }

    public RouteProgressState currentState() {
        return state;
    }
}
