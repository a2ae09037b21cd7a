// Stand-in for the Mapbox navigator (native library of Navigation SDK 0.42, not served): the state
// of the user against the route.
package com.mapbox.navigator;

public enum RouteState {
    INVALID,
    INITIALIZED,
    TRACKING,
    COMPLETE,
    OFFROUTE,
    STALE,
    UNCERTAIN
}
