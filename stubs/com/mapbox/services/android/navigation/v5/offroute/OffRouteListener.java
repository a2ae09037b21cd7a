// Stand-in for the Mapbox Navigation SDK 0.42 (not served): told when the user leaves the route.
package com.mapbox.services.android.navigation.v5.offroute;

import android.location.Location;

public interface OffRouteListener {
    void userOffRoute(Location location);
}
