// Stand-in for the Mapbox Navigation SDK 0.42 (not served): what a camera engine is asked with: the route, the location and the progress.
package com.mapbox.services.android.navigation.v5.navigation.camera;

import android.location.Location;

import androidx.annotation.Nullable;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public final class RouteInformation {
    private final DirectionsRoute route;
    private final Location location;
    private final RouteProgress routeProgress;

    private RouteInformation(DirectionsRoute route, Location location, RouteProgress routeProgress) {
        this.route = route;
        this.location = location;
        this.routeProgress = routeProgress;
    }

    public static RouteInformation create(@Nullable DirectionsRoute route, @Nullable Location location,
                                          @Nullable RouteProgress routeProgress) {
        return new RouteInformation(route, location, routeProgress);
    }

    @Nullable
    public DirectionsRoute route() {
        return route;
    }

    @Nullable
    public Location location() {
        return location;
    }

    @Nullable
    public RouteProgress routeProgress() {
        return routeProgress;
    }
}
