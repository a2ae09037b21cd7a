// Stand-in for the Mapbox Navigation SDK 0.42 (not served): where the user is in the route progress.
package com.mapbox.services.android.navigation.v5.routeprogress;

public enum RouteProgressState {
    ROUTE_INVALID,
    ROUTE_INITIALIZED,
    ROUTE_ARRIVED,
    LOCATION_TRACKING,
    LOCATION_STALE
}
