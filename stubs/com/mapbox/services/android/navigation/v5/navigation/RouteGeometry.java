// Stand-in for the Mapbox Navigation SDK 0.42 (not served): geometry helpers of the stand-ins (not SDK API): decoding
// route and step polylines, and the nearest point of a line to a position (turf, meters).
package com.mapbox.services.android.navigation.v5.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.turf.TurfMeasurement;
import com.mapbox.turf.TurfMisc;

import java.util.ArrayList;
import java.util.List;

public final class RouteGeometry {
    private RouteGeometry() {
    }

    /** Polyline precision of the route's geometries: 5 when its options ask "polyline", else 6. */
    public static int precision(@NonNull DirectionsRoute route) {
        return route.routeOptions() != null && DirectionsCriteria.GEOMETRY_POLYLINE.equals(route.routeOptions().geometries()) ? 5 : 6;
    }

    @NonNull
    public static List<Point> decode(@Nullable String polyline, int precision) {
        return polyline == null ? new ArrayList<>() : PolylineUtils.decode(polyline, precision);
    }

    public static double length(@NonNull List<Point> line) {
        return line.size() < 2 ? 0 : TurfMeasurement.length(line, "meters");
    }

    public static double distanceToLine(@NonNull Point point, @NonNull List<Point> line) {
        return line.isEmpty() ? Double.MAX_VALUE : nearest(point, line).distance;
    }

    /** The point of the line nearest to the position, its distance, how far along the line it lies, and the line's bearing there. */
    @NonNull
    public static LinePosition nearest(@NonNull Point point, @NonNull List<Point> line) {
        if (line.size() < 2) {
            Point only = line.get(0);
            return new LinePosition(only, TurfMeasurement.distance(point, only, "meters"), 0, null);
        }
        Feature feature = TurfMisc.nearestPointOnLine(point, line, "meters");
        Point snapped = (Point) feature.geometry();
        int index = Math.min(feature.getNumberProperty("index").intValue(), line.size() - 2);
        double along = length(line.subList(0, index + 1)) + TurfMeasurement.distance(line.get(index), snapped, "meters");
        float bearing = (float) ((TurfMeasurement.bearing(line.get(index), line.get(index + 1)) + 360) % 360);
        return new LinePosition(snapped, TurfMeasurement.distance(point, snapped, "meters"), along, bearing);
    }

    public static final class LinePosition {
        public final Point point;
        public final double distance;
        public final double along;
        @Nullable public final Float bearing;

        LinePosition(Point point, double distance, double along, @Nullable Float bearing) {
            this.point = point;
            this.distance = distance;
            this.along = along;
            this.bearing = bearing;
        }
    }
}
