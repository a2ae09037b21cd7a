// Stand-in for the Mapbox Navigation SDK 0.42 (not served): a navigation camera engine: where the map camera goes for each progress.
package com.mapbox.services.android.navigation.v5.navigation.camera;

import com.mapbox.geojson.Point;

public abstract class Camera {
    public abstract double bearing(RouteInformation routeInformation);

    public abstract Point target(RouteInformation routeInformation);

    public abstract double tilt(RouteInformation routeInformation);

    public abstract double zoom(RouteInformation routeInformation);
}
