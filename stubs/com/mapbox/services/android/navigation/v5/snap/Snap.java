// Stand-in for the Mapbox Navigation SDK 0.42 (not served): a snap engine: turns a raw location into the one shown on the route.
package com.mapbox.services.android.navigation.v5.snap;

import android.location.Location;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public abstract class Snap {
    public abstract Location getSnappedLocation(Location location, RouteProgress routeProgress);
}
