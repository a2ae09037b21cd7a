// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): route events of NavigationView: asked whether to reroute when the user
// leaves the route, then told of it; told of arrival at the destination.
package com.mapbox.services.android.navigation.ui.v5.listeners;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Point;

public interface RouteListener {
    boolean allowRerouteFrom(Point offRoutePoint);

    void onOffRoute(Point offRoutePoint);

    void onRerouteAlong(DirectionsRoute directionsRoute);

    void onFailedReroute(String errorMessage);

    void onArrival();
}
