// Stand-in for the Mapbox Navigation SDK 0.42 (not served): told of each new location and the route progress computed for it.
package com.mapbox.services.android.navigation.v5.routeprogress;

import android.location.Location;

public interface ProgressChangeListener {
    void onProgressChange(Location location, RouteProgress routeProgress);
}
