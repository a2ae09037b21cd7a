// Stand-in for the Mapbox Navigation SDK 0.42 (not served): an off-route engine: says whether a location has left the route.
package com.mapbox.services.android.navigation.v5.offroute;

import android.location.Location;

import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public abstract class OffRoute {
    public abstract boolean isUserOffRoute(Location location, RouteProgress routeProgress, MapboxNavigationOptions options);
}
