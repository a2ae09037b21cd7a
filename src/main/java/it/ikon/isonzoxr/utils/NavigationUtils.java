/*
 * Stateless static helpers: one turns on the map compass, one converts route points to LatLng, and
 * one measures how far a position is from a polyline.
 */
package it.ikon.isonzoxr.utils;

import com.google.android.gms.maps.model.LatLng;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Map and geometry helpers of the navigation screens.
 */
public class NavigationUtils {

    private NavigationUtils() {
    }

    public static void DisplayCompass(MapboxMap mapboxMap) {
        mapboxMap.getUiSettings().setCompassEnabled(true);
    }

    public static List<LatLng> ConvertToPolyline(List<Point> points) {
        // Keeps order and size; each point's latitude and longitude are copied into a LatLng.
        List<LatLng> polyline = new ArrayList<>(points.size());
        for (Point point : points) {
            polyline.add(new LatLng(point.latitude(), point.longitude()));
        }
        return polyline;
    }

    /**
     * The shortest distance from the point to the path's segments, in degrees on the plane of
     * latitude and longitude.
     */
    public static double distancePointToPath(LatLng point, List<LatLng> path) {
        // Projects the point onto each segment, clamps the projection to the segment's ends and
        // keeps the smallest distance; longitude is not scaled by latitude. A path of fewer than
        // two points has no segment, and Double.MAX_VALUE is returned.
        double shortest = Double.MAX_VALUE;
        for (int i = 1; i < path.size(); i++) {
            LatLng a = path.get(i - 1);
            LatLng b = path.get(i);
            double dx = b.longitude - a.longitude;
            double dy = b.latitude - a.latitude;
            double lengthSquared = dx * dx + dy * dy;
            // A zero-length segment uses t = 0, its start point, instead of dividing by zero. For
            // example, with a = (0,0) and b = (2,0) in (lon, lat) and the point at (1,1), t = 2/4
            // = 0.5, the nearest point is (1,0) and the distance is 1.
            double t = lengthSquared == 0 ? 0 : ((point.longitude - a.longitude) * dx + (point.latitude - a.latitude) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
            shortest = Math.min(shortest, Math.hypot(point.longitude - (a.longitude + t * dx), point.latitude - (a.latitude + t * dy)));
        }
        return shortest;
    }
}
