// Stand-in for the Mapbox navigator (native library of Navigation SDK 0.42, not served): the
// navigator's answer for one fix: the route state and the location snapped onto the route.
package com.mapbox.navigator;

import androidx.annotation.NonNull;

public class NavigationStatus {
    private final RouteState routeState;
    private final FixLocation location;

    public NavigationStatus(@NonNull RouteState routeState, @NonNull FixLocation location) {
        this.routeState = routeState;
        this.location = location;
    }

    @NonNull
    public RouteState getRouteState() {
        return routeState;
    }

    @NonNull
    public FixLocation getLocation() {
        return location;
    }
}
