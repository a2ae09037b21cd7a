// Stand-in for the Mapbox Navigation SDK 0.42 (not served): turn-by-turn navigation on a
// DirectionsRoute. While started it follows its location engine (the device's unless another is
// set, e.g. a ReplayRouteLocationEngine) and, for each location, finds the leg and step the user
// is on (moving forward only: a later step is taken when it is nearer by more than a meter, or
// when the current one has been walked to its end), measures along the geometry the meters left
// in the step, the leg and the route, moves to the next leg (enableAutoIncrementLegIndex) within
// 10 m of a waypoint, and then tells the listeners in this order: off-route (when the off-route
// engine first says so), progress, milestones (a StepMilestone when a step begins; the step's
// banner and voice instructions as their distanceAlongGeometry is reached, with
// defaultMilestonesEnabled). A listener that stops or restarts navigation ends the round.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.api.directions.v5.models.VoiceInstructions;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.location.DeviceLocationEngine;
import com.mapbox.navigator.FixLocation;
import com.mapbox.navigator.NavigationStatus;
import com.mapbox.navigator.RouteState;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.milestone.StepMilestone;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;
import com.mapbox.services.android.navigation.v5.offroute.OffRoute;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteDetector;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteListener;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteLegProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgressState;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteStepProgress;
import com.mapbox.services.android.navigation.v5.snap.SnapToRoute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MapboxNavigation {
    private static final String TAG = "MapboxNavigation";
    private static final double WAYPOINT_REACHED_METERS = 10;
    private static final int STEP_MILESTONE = 1;
    private static final int BANNER_MILESTONE = 2;
    private static final int VOICE_MILESTONE = 3;

    private final Context context;
    private final String accessToken;
    private final MapboxNavigationOptions options;
    private final List<ProgressChangeListener> progressListeners = new ArrayList<>();
    private final List<MilestoneEventListener> milestoneListeners = new ArrayList<>();
    private final List<OffRouteListener> offRouteListeners = new ArrayList<>();
    private LocationEngine locationEngine;
    private final OffRoute offRouteEngine = new OffRouteDetector();
    private final SnapToRoute snapEngine = new SnapToRoute();
    private Camera cameraEngine;

    // the route being navigated
    private DirectionsRoute route;
    private List<List<List<Point>>> stepPoints;
    private double[][] stepLengths;
    private double routeLength;
    private int session;
    private int legIndex;
    private int stepIndex;
    private boolean offRoute;
    private RouteProgress lastProgress;
    private double lastBannerDistance;
    private double lastVoiceDistance;

    private final LocationEngineCallback<LocationEngineResult> engineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result.getLastLocation() != null) onLocation(result.getLastLocation());
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            Log.w(TAG, "Location engine: " + exception.getMessage());
        }
    };

    public MapboxNavigation(@NonNull Context context, String accessToken) {
        this(context, accessToken, MapboxNavigationOptions.builder().build());
    }

    public MapboxNavigation(@NonNull Context context, String accessToken, @NonNull MapboxNavigationOptions options) {
        this.context = context;
        this.accessToken = accessToken;
        this.options = options;
    }

    public MapboxNavigationOptions options() {
        return options;
    }

    /**
     * Unlike the SDK, which runs navigation in a foreground service with a notification and
     * computes progress with its native navigator, this stub asks the location engine for updates
     * itself, on the main looper, and measures progress in Java along the decoded geometry.
     */
    public void startNavigation(@NonNull DirectionsRoute directionsRoute) {
        stopListening();
        session++;
        route = directionsRoute;
        int precision = RouteGeometry.precision(route);
        stepPoints = new ArrayList<>();
        stepLengths = new double[route.legs().size()][];
        routeLength = 0;
        for (int l = 0; l < route.legs().size(); l++) {
            List<LegStep> steps = route.legs().get(l).steps();
            List<List<Point>> legPoints = new ArrayList<>();
            stepLengths[l] = new double[steps.size()];
            for (int s = 0; s < steps.size(); s++) {
                List<Point> points = RouteGeometry.decode(steps.get(s).geometry(), precision);
                legPoints.add(points);
                stepLengths[l][s] = RouteGeometry.length(points);
                routeLength += stepLengths[l][s];
            }
            stepPoints.add(legPoints);
        }
        legIndex = 0;
        stepIndex = 0;
        offRoute = false;
        lastProgress = null;
        resetInstructions();
        if (locationEngine == null) locationEngine = new DeviceLocationEngine(context);
        startListening();
    }

    public void stopNavigation() {
        stopListening();
        session++;
        route = null;
        lastProgress = null;
    }

    public void onDestroy() {
        stopNavigation();
        progressListeners.clear();
        milestoneListeners.clear();
        offRouteListeners.clear();
    }

    public void setLocationEngine(@NonNull LocationEngine engine) {
        boolean running = route != null;
        if (running) stopListening();
        locationEngine = engine;
        if (running) startListening();
    }

    @Nullable
    public LocationEngine getLocationEngine() {
        return locationEngine;
    }

    @NonNull
    public OffRoute getOffRouteEngine() {
        return offRouteEngine;
    }

    public void setCameraEngine(@NonNull Camera engine) {
        cameraEngine = engine;
    }

    @Nullable
    public Camera getCameraEngine() {
        return cameraEngine;
    }

    public void addProgressChangeListener(@NonNull ProgressChangeListener listener) {
        progressListeners.add(listener);
    }

    public void addMilestoneEventListener(@NonNull MilestoneEventListener listener) {
        milestoneListeners.add(listener);
    }

    public void addOffRouteListener(@NonNull OffRouteListener listener) {
        offRouteListeners.add(listener);
    }

    private void startListening() {
        try {
            LocationEngineRequest request = new LocationEngineRequest.Builder(1000)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(500).build();
            locationEngine.requestLocationUpdates(request, engineCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission: " + e.getMessage());
        }
    }

    private void stopListening() {
        if (locationEngine != null) locationEngine.removeLocationUpdates(engineCallback);
    }

    private void resetInstructions() {
        lastBannerDistance = Double.MAX_VALUE;
        lastVoiceDistance = Double.MAX_VALUE;
    }

    /** One location from the engine: the progress it makes, then the listeners. */
    void onLocation(@NonNull Location raw) {
        if (route == null) return;
        final int round = session;
        Point user = Point.fromLngLat(raw.getLongitude(), raw.getLatitude());
        boolean stepChanged = lastProgress == null;

        RouteGeometry.LinePosition position = locate(user);
        double legRemaining = legRemaining(position);
        if (legRemaining <= WAYPOINT_REACHED_METERS && legIndex < route.legs().size() - 1
                && options.enableAutoIncrementLegIndex()) {
            legIndex++;
            stepIndex = 0;
            stepChanged = true;
            position = locate(user);
            legRemaining = legRemaining(position);
        }
        if (lastProgress != null && stepIndex != lastProgress.currentLegProgress().stepIndex()) stepChanged = true;
        if (stepChanged) resetInstructions();

        double routeRemaining = legRemaining;
        for (int l = legIndex + 1; l < stepLengths.length; l++) {
            for (double length : stepLengths[l]) routeRemaining += length;
        }
        boolean lastLeg = legIndex == route.legs().size() - 1;
        RouteProgressState state = lastLeg && legRemaining <= WAYPOINT_REACHED_METERS ? RouteProgressState.ROUTE_ARRIVED
                : lastProgress == null ? RouteProgressState.ROUTE_INITIALIZED : RouteProgressState.LOCATION_TRACKING;
        RouteLeg leg = route.legs().get(legIndex);
        List<Point> points = stepPoints.get(legIndex).get(stepIndex);
        double stepRemaining = Math.max(0, stepLengths[legIndex][stepIndex] - position.along);
        RouteStepProgress stepProgress = new RouteStepProgress(stepLengths[legIndex][stepIndex], stepRemaining);
        RouteLegProgress legProgress = new RouteLegProgress(leg, stepIndex, legRemaining, stepProgress);
        RouteProgress progress = new RouteProgress(route, legIndex, routeLength, routeRemaining, legProgress, points, state);
        lastProgress = progress;

        boolean nowOffRoute = offRouteEngine.isUserOffRoute(raw, progress, options);
        RouteState routeState = nowOffRoute ? RouteState.OFFROUTE : state == RouteProgressState.ROUTE_ARRIVED ? RouteState.COMPLETE
                : state == RouteProgressState.ROUTE_INITIALIZED ? RouteState.INITIALIZED : RouteState.TRACKING;
        NavigationStatus status = new NavigationStatus(routeState,
                new FixLocation(position.point, new Date(raw.getTime()), position.bearing));
        Location location = raw;
        if (!nowOffRoute) {
            Location snapped = snapEngine.getSnappedLocationWith(status, raw);
            if (snapped != null) location = snapped;
        }

        if (nowOffRoute && !offRoute) {
            offRoute = true;
            for (OffRouteListener listener : new ArrayList<>(offRouteListeners)) {
                listener.userOffRoute(raw);
                if (session != round) return;
            }
        }
        offRoute = nowOffRoute;

        for (ProgressChangeListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgressChange(location, progress);
            if (session != round) return;
        }

        if (!options.defaultMilestonesEnabled()) return;
        LegStep step = leg.steps().get(stepIndex);
        if (stepChanged && step.maneuver() != null) {
            if (!fire(progress, step.maneuver().instruction(), new StepMilestone(STEP_MILESTONE, step.maneuver().instruction()), round)) return;
        }
        BannerInstructions banner = null;
        if (step.bannerInstructions() != null) {
            for (BannerInstructions candidate : step.bannerInstructions()) {
                double at = candidate.distanceAlongGeometry();
                if (at >= stepRemaining && at < lastBannerDistance && (banner == null || at < banner.distanceAlongGeometry())) banner = candidate;
            }
        }
        if (banner != null) {
            lastBannerDistance = banner.distanceAlongGeometry();
            String text = banner.primary() != null ? banner.primary().text() : "";
            if (!fire(progress, text, new BannerInstructionMilestone(BANNER_MILESTONE, banner), round)) return;
        }
        VoiceInstructions voice = null;
        if (step.voiceInstructions() != null) {
            for (VoiceInstructions candidate : step.voiceInstructions()) {
                Double at = candidate.distanceAlongGeometry();
                if (at != null && at >= stepRemaining && at < lastVoiceDistance
                        && (voice == null || at < voice.distanceAlongGeometry())) voice = candidate;
            }
        }
        if (voice != null) {
            lastVoiceDistance = voice.distanceAlongGeometry();
            fire(progress, voice.announcement(), new VoiceInstructionMilestone(VOICE_MILESTONE, voice), round);
        }
    }

    /** Tells the milestone listeners; false when one of them stopped or restarted navigation. */
    private boolean fire(RouteProgress progress, String instruction, Milestone milestone, int round) {
        for (MilestoneEventListener listener : new ArrayList<>(milestoneListeners)) {
            listener.onMilestoneEvent(progress, instruction, milestone);
            if (session != round) return false;
        }
        return true;
    }

    /** Moves stepIndex forward to the step the user is on in the current leg and returns the position on it. */
    private RouteGeometry.LinePosition locate(Point user) {
        List<List<Point>> steps = stepPoints.get(legIndex);
        RouteGeometry.LinePosition best = position(user, steps.get(stepIndex));
        int bestIndex = stepIndex;
        for (int s = stepIndex + 1; s < steps.size(); s++) {
            RouteGeometry.LinePosition candidate = position(user, steps.get(s));
            if (candidate.distance + 1 < best.distance) {
                best = candidate;
                bestIndex = s;
            }
        }
        // walked to the end of the step: the next one begins
        while (bestIndex + 1 < steps.size() && stepLengths[legIndex][bestIndex] - best.along < 1) {
            bestIndex++;
            best = position(user, steps.get(bestIndex));
        }
        stepIndex = bestIndex;
        return best;
    }

    private static RouteGeometry.LinePosition position(Point user, List<Point> line) {
        return line.isEmpty() ? new RouteGeometry.LinePosition(user, Double.MAX_VALUE, 0, null) : RouteGeometry.nearest(user, line);
    }

    private double legRemaining(RouteGeometry.LinePosition position) {
        double remaining = Math.max(0, stepLengths[legIndex][stepIndex] - position.along);
        for (int s = stepIndex + 1; s < stepLengths[legIndex].length; s++) remaining += stepLengths[legIndex][s];
        return remaining;
    }
}
