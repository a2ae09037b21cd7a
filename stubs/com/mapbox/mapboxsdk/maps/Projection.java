// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): converts between positions
// and screen pixels of the map view, in Web Mercator with 512 density-independent pixels for the
// whole world at zoom 0, around the camera target at the view's centre, rotated by the bearing
// (tilt is not drawn, so it is left out).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {
    private static final double MAX_LATITUDE = 85.051128779806;
    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    @NonNull
    public PointF toScreenLocation(@NonNull LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double[] p = world(location, camera.zoom, map.density());
        double[] c = world(camera.target, camera.zoom, map.density());
        double dx = p[0] - c[0];
        double dy = p[1] - c[1];
        double b = Math.toRadians(camera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new PointF((float) (map.viewportWidth() / 2.0 + sx), (float) (map.viewportHeight() / 2.0 + sy));
    }

    @NonNull
    public LatLng fromScreenLocation(@NonNull PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double sx = point.x - map.viewportWidth() / 2.0;
        double sy = point.y - map.viewportHeight() / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        double[] c = world(camera.target, camera.zoom, map.density());
        return unworld(c[0] + dx, c[1] + dy, camera.zoom, map.density());
    }

    /** World pixel of a position at a zoom: x grows east, y grows south. */
    static double[] world(LatLng position, double zoom, float density) {
        double scale = 512.0 * density * Math.pow(2, zoom);
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.getLatitude())));
        double x = (position.getLongitude() + 180.0) / 360.0 * scale;
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * scale;
        return new double[] {x, y};
    }

    static LatLng unworld(double x, double y, double zoom, float density) {
        double scale = 512.0 * density * Math.pow(2, zoom);
        double lon = x / scale * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }
}
