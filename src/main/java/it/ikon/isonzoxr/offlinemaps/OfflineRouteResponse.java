/*
 * Plain holder pairing one Mapbox directions route with its waypoints; both public fields start
 * null.
 */
package it.ikon.isonzoxr.offlinemaps;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.DirectionsWaypoint;

import java.util.List;

public class OfflineRouteResponse {
    public DirectionsRoute route;
    public List<DirectionsWaypoint> waypoints;
}
