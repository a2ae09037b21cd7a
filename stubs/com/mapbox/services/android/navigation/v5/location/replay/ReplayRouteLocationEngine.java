// Stand-in for the Mapbox Navigation SDK 0.42 (not served): a location engine that walks the
// assigned route. Once updates are requested it reports a location at the route's start, then one
// every delay seconds (updateDelay, default 1), each speed km/h further along the geometry
// (updateSpeed, default 30), with the route's bearing there, and stops after the route's end.
// assign starts a new route from its beginning. Runs on the requested looper.
package com.mapbox.services.android.navigation.v5.location.replay;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.geojson.Point;
import com.mapbox.services.android.navigation.v5.navigation.RouteGeometry;
import com.mapbox.turf.TurfMeasurement;

import java.util.ArrayList;
import java.util.List;

public class ReplayRouteLocationEngine implements LocationEngine {
    public static final String PROVIDER = "ReplayRouteLocation";

    private final List<LocationEngineCallback<LocationEngineResult>> callbacks = new ArrayList<>();
    private final Runnable tick = this::tick;
    private Handler handler;
    private List<Point> points = new ArrayList<>();
    private double routeLength;
    private double travelled;
    private int speedKmh = 30;
    private int delaySeconds = 1;
    private boolean running;
    private int generation;
    private Location lastLocation;

    public void assign(@NonNull DirectionsRoute route) {
        points = RouteGeometry.decode(route.geometry(), RouteGeometry.precision(route));
        routeLength = RouteGeometry.length(points);
        travelled = 0;
        if (!callbacks.isEmpty()) restart();
    }

    public void updateSpeed(int customSpeedInKmPerHour) {
        speedKmh = customSpeedInKmPerHour;
    }

    public void updateDelay(int customDelayInSeconds) {
        delaySeconds = Math.max(1, customDelayInSeconds);
    }

    @Override
    public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        Location location = lastLocation != null ? lastLocation : points.isEmpty() ? null : locationAt(0);
        if (location != null) {
            callback.onSuccess(LocationEngineResult.create(location));
        } else {
            callback.onFailure(new Exception("No route assigned"));
        }
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request,
                                       @NonNull LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        if (!callbacks.contains(callback)) callbacks.add(callback);
        if (!running) restart();
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, PendingIntent pendingIntent) {
        throw new UnsupportedOperationException("ReplayRouteLocationEngine reports to callbacks only");
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        callbacks.remove(callback);
        if (callbacks.isEmpty()) stop();
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
    }

    private void restart() {
        stop();
        if (handler == null || points.isEmpty()) return;
        running = true;
        handler.post(tick);
    }

    private void stop() {
        running = false;
        generation++;
        if (handler != null) handler.removeCallbacks(tick);
    }

    private void tick() {
        if (!running) return;
        int current = generation;
        double along = Math.min(travelled, routeLength);
        lastLocation = locationAt(along);
        for (LocationEngineCallback<LocationEngineResult> callback : new ArrayList<>(callbacks)) {
            callback.onSuccess(LocationEngineResult.create(lastLocation));
        }
        if (!running || generation != current) return;
        if (along >= routeLength) {
            running = false;
            return;
        }
        travelled += speedKmh / 3.6 * delaySeconds;
        handler.postDelayed(tick, delaySeconds * 1000L);
    }

    private Location locationAt(double along) {
        Point point = points.size() < 2 ? points.get(0) : TurfMeasurement.along(points, along, "meters");
        Location location = new Location(PROVIDER);
        location.setLatitude(point.latitude());
        location.setLongitude(point.longitude());
        if (points.size() >= 2) {
            Point ahead = TurfMeasurement.along(points, Math.min(along + 1, routeLength), "meters");
            if (!ahead.equals(point)) location.setBearing((float) ((TurfMeasurement.bearing(point, ahead) + 360) % 360));
        }
        location.setSpeed(speedKmh / 3.6f);
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
