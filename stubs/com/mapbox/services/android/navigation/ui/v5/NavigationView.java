// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): the turn-by-turn navigation view, a
// plain FrameLayout. It builds its children with the ids the app looks up (navigationMapView, a
// MapView; instructionView with instructionLayoutText, stepDistanceText, soundLayout, feedbackFab,
// feedbackText, rerouteLayout, alertView; summaryBottomSheet with cancelBtn; wayNameView), the ids
// taken from the app's resources by name. initialize hands the map over once it is ready;
// startNavigation runs a MapboxNavigation on the options' route (replaying the route when
// simulation is asked, else following the device), draws the route (NavigationMapRoute), keeps
// the step distance, way name and camera (the navigation's camera engine, else a DynamicCamera)
// up to date, and passes progress, milestones, banner and voice instructions (to the speech
// player), off-route (allowRerouteFrom, then onOffRoute) and arrival to the options' listeners.
package com.mapbox.services.android.navigation.ui.v5;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.DeviceLocationEngine;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.services.android.navigation.ui.v5.camera.DynamicCamera;
import com.mapbox.services.android.navigation.ui.v5.instruction.InstructionView;
import com.mapbox.services.android.navigation.ui.v5.map.NavigationMapboxMap;
import com.mapbox.services.android.navigation.ui.v5.map.WayNameView;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute;
import com.mapbox.services.android.navigation.ui.v5.summary.SummaryBottomSheet;
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechAnnouncement;
import com.mapbox.services.android.navigation.v5.location.replay.ReplayRouteLocationEngine;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.navigation.camera.Camera;
import com.mapbox.services.android.navigation.v5.navigation.camera.RouteInformation;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgressState;

import java.util.Locale;

public class NavigationView extends FrameLayout {
    private MapView mapView;
    private InstructionView instructionView;
    private TextView stepDistanceText;
    private TextView stepPrimaryText;
    private WayNameView wayNameView;
    private NavigationMapboxMap navigationMap;
    private NavigationMapRoute mapRoute;
    private DynamicCamera defaultCamera;
    private MapboxNavigation navigation;
    private NavigationViewOptions options;
    private boolean running;
    private boolean arrived;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build(context);
    }

    private void build(Context context) {
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;

        mapView = withId(new MapView(context), "navigationMapView");
        addView(mapView, new LayoutParams(match, match));

        instructionView = withId(new InstructionView(context), "instructionView");
        LinearLayout instructionLayoutText = withId(new LinearLayout(context), "instructionLayoutText");
        stepDistanceText = withId(new TextView(context), "stepDistanceText");
        stepPrimaryText = new TextView(context);
        instructionLayoutText.addView(stepDistanceText);
        instructionLayoutText.addView(stepPrimaryText);
        instructionView.addView(instructionLayoutText);
        instructionView.addView(withId(new FrameLayout(context), "soundLayout"));
        instructionView.addView(withId(new ImageButton(context), "feedbackFab"));
        instructionView.addView(withId(new TextView(context), "feedbackText"));
        View rerouteLayout = withId(new LinearLayout(context), "rerouteLayout");
        rerouteLayout.setVisibility(GONE);
        instructionView.addView(rerouteLayout);
        View alertView = withId(new TextView(context), "alertView");
        alertView.setVisibility(GONE);
        instructionView.addView(alertView);
        addView(instructionView, new LayoutParams(match, wrap, Gravity.TOP));

        SummaryBottomSheet summaryBottomSheet = withId(new SummaryBottomSheet(context), "summaryBottomSheet");
        ImageButton cancelBtn = withId(new ImageButton(context), "cancelBtn");
        cancelBtn.setOnClickListener(view -> {
            if (options != null && options.navigationListener() != null) options.navigationListener().onCancelNavigation();
        });
        summaryBottomSheet.addView(cancelBtn);
        addView(summaryBottomSheet, new LayoutParams(match, wrap, Gravity.BOTTOM));

        wayNameView = withId(new WayNameView(context), "wayNameView");
        addView(wayNameView, new LayoutParams(wrap, wrap, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /** Gives the view the app's resource id of that name (a fresh id when the app has none). */
    private <T extends View> T withId(T view, String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        view.setId(id != 0 ? id : View.generateViewId());
        return view;
    }

    // lifecycle, passed on to the map view

    public void onCreate(@Nullable Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    public void onStart() {
        mapView.onStart();
    }

    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onStop() {
        mapView.onStop();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    public void onDestroy() {
        stopNavigation();
        if (navigation != null) navigation.onDestroy();
        mapView.onDestroy();
    }

    /** Once the map is ready: camera at the initial position, then onNavigationReady. */
    public void initialize(@NonNull OnNavigationReadyCallback callback, @Nullable CameraPosition initialMapCameraPosition) {
        mapView.getMapAsync(map -> {
            if (initialMapCameraPosition != null) map.setCameraPosition(initialMapCameraPosition);
            navigationMap = new NavigationMapboxMap(map);
            mapRoute = new NavigationMapRoute(mapView, map);
            defaultCamera = new DynamicCamera(map);
            callback.onNavigationReady(running);
        });
    }

    @Nullable
    public NavigationMapboxMap retrieveNavigationMapboxMap() {
        return navigationMap;
    }

    @Nullable
    public MapboxNavigation retrieveMapboxNavigation() {
        return navigation;
    }

    public void startNavigation(@NonNull NavigationViewOptions navigationViewOptions) {
        if (running) navigation.stopNavigation();
        options = navigationViewOptions;
        if (navigation == null || navigation.options() != options.navigationOptions()) {
            if (navigation != null) navigation.onDestroy();
            navigation = new MapboxNavigation(getContext(), Mapbox.getAccessToken(), options.navigationOptions());
            navigation.addProgressChangeListener(this::onProgressChange);
            navigation.addMilestoneEventListener(this::onMilestoneEvent);
            navigation.addOffRouteListener(this::userOffRoute);
        }
        if (options.shouldSimulateRoute()) {
            ReplayRouteLocationEngine replay = navigation.getLocationEngine() instanceof ReplayRouteLocationEngine
                    ? (ReplayRouteLocationEngine) navigation.getLocationEngine() : new ReplayRouteLocationEngine();
            replay.assign(options.directionsRoute());
            navigation.setLocationEngine(replay);
        } else if (navigation.getLocationEngine() == null || navigation.getLocationEngine() instanceof ReplayRouteLocationEngine) {
            navigation.setLocationEngine(new DeviceLocationEngine(getContext()));
        }
        instructionView.setInstructionListListener(options.instructionListListener());
        if (mapRoute != null) mapRoute.addRoute(options.directionsRoute());
        running = true;
        arrived = false;
        navigation.startNavigation(options.directionsRoute());
        if (options.navigationListener() != null) options.navigationListener().onNavigationRunning();
    }

    public void stopNavigation() {
        if (!running) return;
        running = false;
        navigation.stopNavigation();
        if (mapRoute != null) mapRoute.removeRoute();
        if (options.navigationListener() != null) options.navigationListener().onNavigationFinished();
    }

    private void onProgressChange(Location location, RouteProgress progress) {
        NavigationViewOptions current = options;
        stepDistanceText.setText(formatDistance(progress.currentLegProgress().currentStepProgress().distanceRemaining()));
        wayNameView.updateWayNameText(progress.currentLegProgress().currentStep().name());
        if (navigationMap != null) {
            Camera camera = navigation.getCameraEngine() != null ? navigation.getCameraEngine() : defaultCamera;
            RouteInformation information = RouteInformation.create(progress.directionsRoute(), location, progress);
            Point target = camera.target(information);
            if (target != null) {
                // This stub sets the camera at once on every progress update, unlike the UI SDK's
                // navigation camera, which animates to each new position.
                navigationMap.retrieveMap().setCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(target.latitude(), target.longitude()))
                        .zoom(camera.zoom(information)).tilt(camera.tilt(information))
                        .bearing(camera.bearing(information)).build());
            }
        }
        if (current.progressChangeListener() != null) current.progressChangeListener().onProgressChange(location, progress);
        if (options != current || !running) return;
        if (progress.currentState() == RouteProgressState.ROUTE_ARRIVED && !arrived) {
            arrived = true;
            if (current.routeListener() != null) current.routeListener().onArrival();
        }
    }

    private void onMilestoneEvent(RouteProgress progress, String instruction, Milestone milestone) {
        NavigationViewOptions current = options;
        if (current.milestoneEventListener() != null) current.milestoneEventListener().onMilestoneEvent(progress, instruction, milestone);
        if (options != current || !running) return;
        if (milestone instanceof BannerInstructionMilestone) {
            BannerInstructions banner = ((BannerInstructionMilestone) milestone).getBannerInstructions();
            if (current.bannerInstructionsListener() != null) banner = current.bannerInstructionsListener().willDisplay(banner);
            // This stub shows only the primary text, unlike the UI SDK's InstructionView, which
            // also draws the maneuver icon and the secondary and sub-banner lines.
            if (banner != null && banner.primary() != null && options == current) stepPrimaryText.setText(banner.primary().text());
        } else if (milestone instanceof VoiceInstructionMilestone) {
            VoiceInstructionMilestone voice = (VoiceInstructionMilestone) milestone;
            if (voice.getAnnouncement() == null) return;
            SpeechAnnouncement announcement = SpeechAnnouncement.builder()
                    .announcement(voice.getAnnouncement()).ssmlAnnouncement(voice.getSsmlAnnouncement()).build();
            if (current.speechAnnouncementListener() != null) announcement = current.speechAnnouncementListener().willVoice(announcement);
            // With no speech player in the options, this stub voices nothing, unlike the UI SDK,
            // which builds its own default speech player.
            if (announcement != null && options == current && current.speechPlayer() != null) current.speechPlayer().play(announcement);
        }
    }

    private void userOffRoute(Location location) {
        NavigationViewOptions current = options;
        Point point = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        if (current.routeListener() == null) return;
        if (!current.routeListener().allowRerouteFrom(point) || options != current) return;
        if (current.speechPlayer() != null) current.speechPlayer().onOffRoute();
        // This stub only tells the listener about the off-route point; unlike the UI SDK, it
        // requests no new route from that point after onOffRoute.
        current.routeListener().onOffRoute(point);
    }

    private static String formatDistance(double meters) {
        // This stub always gives metres or kilometres, unlike the UI SDK, which formats through
        // its distance formatter by the route's unit type and locale; here 347 m gives "350 m" and
        // 1234 m gives "1.2 km".
        if (meters < 1000) return String.format(Locale.US, "%d m", Math.round(meters / 10) * 10);
        return String.format(Locale.US, "%.1f km", meters / 1000);
    }
}
