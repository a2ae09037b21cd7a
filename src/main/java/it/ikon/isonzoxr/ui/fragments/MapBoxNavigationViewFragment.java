/*
 * Hosts a Mapbox NavigationView that walks the user through the selected path of tours, drawing
 * the whole path with its tour icons and unlocking tours as they are reached. onCreateView fills
 * allPathTourWrappersToVisit. onViewCreated binds the views and initializes the navigation view.
 * onNavigationReady builds an offline route over the whole path, and DrawRoute draws it, computes
 * waypointRemainingDistance and picks a direction. Each branch ends in CreateRouteMultiWaypoints,
 * which routes from the current position to the next locked tour and starts navigation.
 * onProgressChange then unlocks passed tours through the shared storage data and re-routes, or
 * finishes the path.
 */
package it.ikon.isonzoxr.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.DirectionsWaypoint;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.navigator.NavigationStatus;
import com.mapbox.navigator.RouteState;
import com.mapbox.services.android.navigation.ui.v5.NavigationView;
import com.mapbox.services.android.navigation.ui.v5.NavigationViewOptions;
import com.mapbox.services.android.navigation.ui.v5.OnNavigationReadyCallback;
import com.mapbox.services.android.navigation.ui.v5.camera.DynamicCamera;
import com.mapbox.services.android.navigation.ui.v5.instruction.InstructionView;
import com.mapbox.services.android.navigation.ui.v5.instruction.maneuver.ManeuverView;
import com.mapbox.services.android.navigation.ui.v5.listeners.BannerInstructionsListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.InstructionListListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.NavigationListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.RouteListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.SpeechAnnouncementListener;
import com.mapbox.services.android.navigation.ui.v5.map.WayNameView;
import com.mapbox.services.android.navigation.ui.v5.summary.SummaryBottomSheet;
import com.mapbox.services.android.navigation.ui.v5.voice.NavigationSpeechPlayer;
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechAnnouncement;
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechPlayerProvider;
import com.mapbox.services.android.navigation.ui.v5.voice.VoiceInstructionLoader;
import com.mapbox.services.android.navigation.v5.location.replay.ReplayRouteLocationEngine;
import com.mapbox.services.android.navigation.v5.milestone.BannerInstructionMilestone;
import com.mapbox.services.android.navigation.v5.milestone.Milestone;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.milestone.RouteMilestone;
import com.mapbox.services.android.navigation.v5.milestone.StepMilestone;
import com.mapbox.services.android.navigation.v5.milestone.VoiceInstructionMilestone;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigation;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.v5.navigation.camera.RouteInformation;
import com.mapbox.services.android.navigation.v5.offroute.OffRouteDetector;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgressState;
import com.mapbox.services.android.navigation.v5.snap.Snap;
import com.mapbox.turf.TurfMeasurement;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.offlinemaps.OfflineRouteResponse;
import it.ikon.isonzoxr.offlinemaps.OfflineUtils;
import it.ikon.isonzoxr.ui.CustomComponents.CustomDialog;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.utils.NavigationUtils;
import it.ikon.isonzoxr.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

@SuppressLint("SetTextI18n")
public class MapBoxNavigationViewFragment extends Fragment implements
        OnMapReadyCallback, OnNavigationReadyCallback, NavigationListener, RouteListener, ProgressChangeListener,
        MilestoneEventListener, SpeechAnnouncementListener, BannerInstructionsListener, InstructionListListener {

    /**
     * Written on every onProgressChange as the wall-clock time in milliseconds, the distance
     * traveled on the current route, and the change since the previous update.
     * CreateRouteMultiWaypoints zeroes all three, so the first delta after a new route equals the
     * whole distance traveled so far on it, e.g. 0 then 40 gives a delta of 40.
     */
    public long lastRouteProgressUpdated = 0;
    public double lastRouteProgressDistance = 0;
    public double lastRouteProgressDistanceDelta = 0;
    /**
     * Set to ROUTE_INITIALIZED each time CreateRouteMultiWaypoints starts a route, together with
     * lastRouteProgressPoi being cleared.
     */
    public RouteProgressState lastRouteProgressState = RouteProgressState.ROUTE_INVALID;
    public TourWrapper lastRouteProgressPoi = null;
    /**
     * Destination tour of the route last built by CreateRouteMultiWaypoints. onProgressChange
     * measures the straight-line distance to it to confirm arrival, and navigationIsCompleted
     * unlocks it if it is still locked.
     */
    public TourWrapper currentDestinationPoi = null;
    public RouteProgress lastRouteProgress;
    /**
     * Overwritten by FragmentSnapToRoute on every snap call. It starts as a provider-less Location
     * at 0,0, so the debug overlay can read coordinates before the first fix.
     */
    public Location lastSnappedLocation = new Location("");
    public boolean allowPauseReStartNavigation = false;
    /**
     * Loaded inverted from the stored map-audio setting in onViewCreated. While true, willVoice
     * drops every library announcement and ReadMessageWithVoice(message) drops messages, but
     * ReadMessageWithVoice(message, false) still speaks.
     */
    public boolean isMapMuted = true;
    /**
     * Meters, used by CreateRouteMultiWaypoints. Within the coarse distance of the next locked
     * tour the start index stays as is. Within the fine distance of the last unlocked tour, the
     * route starts from the tour after it.
     */
    public static final int POI_LOCATION_TOLERANCE_COARSE = 50;
    public static final int POI_LOCATION_TOLERANCE_FINE = 35;
    public NavigationView navigationView;
    private MapboxMap mapboxMap;
    private Path selectedPath;
    /**
     * Tours of the route being navigated, in route order: the locked WAYPOINT tours before
     * poiStart, then the destination. Index i is the end of leg i, which onProgressChange and
     * getCurrentPoiIndex rely on. CreateRouteMultiWaypointsForPathDrawing also fills it, with the
     * full-path sequence.
     */
    private List<TourWrapper> tourWrappers;
    /**
     * Tours the path visits, in visiting order. Filled in onCreateView and narrowed by
     * goThroughTheNorth or goThroughTheSouth. It is the source for route building, icon drawing,
     * NormalizeUnlocks and the completion count.
     */
    private List<TourWrapper> allPathTourWrappersToVisit = null;
    /**
     * Filled by DrawRoute. Entry i is the route distance from waypoint i to the end of the full
     * path, and CreateRouteMultiWaypoints indexes it by poiStart. goThroughTheNorth and
     * goThroughTheSouth narrow it with allPathTourWrappersToVisit.
     */
    private List<Double> waypointRemainingDistance = new ArrayList<>();
    /**
     * Counts onNavigationRunning calls. CreateRouteMultiWaypointsForPathDrawing draws the full
     * path only while the count is at most 1.
     */
    private int navigationRunningCounter = 0;
    private OffRouteDetector orEngine;
    public double lastOffRouteDistance = -1;
    private DirectionsRoute currentRoute;
    /**
     * Waypoints returned with the last offline route. DrawRoute places icons at these routed
     * positions when an index lines up with a tour.
     */
    List<DirectionsWaypoint> directionsWaypoints;
    private Snap snapEngine;
    private SummaryBottomSheet summaryBottomSheet;
    private InstructionView instructionView;
    private ManeuverView directionsArrowView;
    private TextView navigationViewDirectionsDistance;
    private TextView navigationViewDirectionsText;
    private ImageButton cancelBtn;
    private MapView mapView;
    private WayNameView wayNameView;
    private TextView upcomingDistanceText;
    private NavigationSpeechPlayer speechPlayer;
    /**
     * Both managers draw on the navigation waypoint layer. The first holds the clickable circle
     * markers and the second the tour-type icons. The maps key each created symbol by tour id so
     * UpdatePoiIcons can restyle it after unlocks.
     */
    private SymbolManager symbolManager1;
    private SymbolManager symbolManager2;
    HashMap<String, Symbol> symbolMap1 = new HashMap<String, Symbol>();
    HashMap<String, Symbol> symbolMap2 = new HashMap<String, Symbol>();
    /**
     * Set while drawing the full path when the last tour is neither a start POI nor named End,
     * meaning the path loops back to its first tour. DrawRoute then draws one extra, wrapped
     * entry, and CreateRouteMultiWaypoints routes back to the first tour once every tour is
     * reached.
     */
    boolean duplicateStartPointAtEnd = false;

    private boolean _speechMutedState = false;
    private boolean _speechBeepsEnabled = false;
    /**
     * Minimum gap in milliseconds between two beeps; Beeper compares the current time with
     * lastBeepPlayedTime against it.
     */
    private int beepClearance = 3500;
    private long lastBeepPlayedTime = 0;

    private Location lastKnownLocation;
    /**
     * -1 means no progress has been handled since the last route was built. onProgressChange
     * compares it with RouteProgress.remainingWaypoints to notice that a leg was finished.
     */
    private int remainingWaypoints = -1;
    /**
     * Arrival detection state, reset on every new route. The first holds the remaining distance
     * seen on the previous update. The second counts consecutive updates in which that distance
     * did not change.
     */
    private double lastDistToComplete = Double.MAX_VALUE;
    private int nullProgressCounter = 0;

    /**
     * Set just before the first startNavigation; stopNavigation does nothing until then.
     */
    private boolean navigationInitialized = false;
    private LinearLayout directionsLL;
    /**
     * Coordinates given to the constructor. They are the fallback origin whenever the location
     * manager has no last known fix.
     */
    private double userStartLatitude;
    private double userStartLongitude;

    /**
     * Text rewrite rules for voice and banner instructions, applied with replaceAll in fixed
     * chains. MULTILINE lets ^ and $ anchor at each line of an instruction, and CASE_INSENSITIVE
     * ignores letter case.
     */
    Pattern voiceRxIT_del01 = Pattern.compile(" leggermente", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_del04 = Pattern.compile("^Sei arrivato alla tua.*", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_del04s = Pattern.compile(">Sei arrivato alla tua destinazione",  Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_del05 = Pattern.compile(", poi sei arrivato.*", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Matches a whole line that starts with "Tra", a number made of one nonzero digit and trailing
     * zeros, and "metri". "Tra 200 metri svolta" matches, "Tra 150 metri svolta" does not.
     */
    Pattern voiceRxIT_del06 = Pattern.compile("^Tra [1-9]0+ metri .*", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_del07 = Pattern.compile("^*. [0-9]+ metri$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Collapses an ordinal or count between " tua" and " destinazione", so " tua 2ª destinazione"
     * becomes " tua destinazione" once replaced.
     */
    Pattern voiceRxIT_match01 = Pattern.compile(" tua [0-9,ª]* destinazione", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_match02 = Pattern.compile("una destra", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_match03 = Pattern.compile("una sinistra", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_match04 = Pattern.compile("Head ", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_match05 = Pattern.compile(" on ", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxIT_match06 = Pattern.compile(" for ", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * Same collapse for English: " your 2nd destination" becomes " your destination".
     */
    Pattern voiceRxEN_match01 = Pattern.compile(" your .+ destination", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxEN_del01 = Pattern.compile("^You have arrived.*", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern voiceRxEN_del01s = Pattern.compile(">You have arrived.*",  Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Used only on banner text by instructionTextNormalize; the voice patterns above are used by
     * instructionVoiceNormalize.
     */
    Pattern instrRxIT_del01 = Pattern.compile("Arriverai$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern instrRxIT_match01 = Pattern.compile("Sei arrivato alla tua destinazione", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern instrRxEN_del01 = Pattern.compile("You will arrive", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Pattern instrRxEN_match01 = Pattern.compile("You have arrived", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Start coordinates are kept only as a fallback origin for routing and icon placement when no
     * GPS fix exists.
     */
    public MapBoxNavigationViewFragment(double userStartLatitude, double userStartLongitude) {
        this.userStartLatitude = userStartLatitude;
        this.userStartLongitude = userStartLongitude;
    }

    /**
     * On Android 10 and later, asks the activity to show its background-location dialog if that
     * permission is missing. It then reads the selected path from the application, builds the
     * visit list and inflates the layout the path names.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ask for background location to be granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getActivity() != null) {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    // navigation is starting, ask for background location
                    ((MapAndPlayerActivity)getActivity()).showBackgroundPermissionDialog();
                }
            }
        }

        selectedPath = ((IsonzoXRApplication) getActivity().getApplication()).getSelectedPath();
        allPathTourWrappersToVisit = new ArrayList<TourWrapper>();

        // filter tours and create waypoints list
        for (TourWrapper tw : selectedPath.getTours())
        {
            if (!selectedPath.isLinear()){
                // circular path: store all tours
                allPathTourWrappersToVisit.add(tw);
                continue;
            }

            // On a linear path, start POIs are dropped unless named End, so [Start, A, B, End]
            // gives [A, B, End]. List order is the visiting order used everywhere later.
            if (tw.isStartPOI() && !tw.getName().equals("End")) continue;
            allPathTourWrappersToVisit.add(tw);
        }

        return inflater.inflate(selectedPath.getNavigationMapLayoutID(), null);
    }

    /**
     * Flags the user as off route when the navigator reports OFFROUTE or INVALID, when the last
     * GPS fix is more than 45 m from the navigator's coordinate, or when the fix is not within 45
     * m of the current step polyline cached by onProgressChange. With no fix, or fewer than two
     * step points, inPath stays false, so the result is true. lastDistToGps keeps its previous
     * value if the measurement throws.
     */
    private boolean IsUserOffRouteDetectorCustom(NavigationStatus status) {
        boolean result = false;

        // custom off-track detection using last route's steps
        counter02++;
        RouteState navState = status.getRouteState();
        Point pt = status.getLocation().getCoordinate();

        Location lastGPSLocation = ((IsonzoXRApplication) getActivity().getApplication()).locationManager.getLastKnownLocation();

        LatLng geoPoint = new LatLng(pt.latitude(), pt.longitude());
        boolean inPath = false;
        double distToStepPolyline = -1;

        try {
            LatLng falseLocation = new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude());
            lastDistToGps = SphericalUtil.computeDistanceBetween(geoPoint, falseLocation);

            if (lastRouteProgressLegStepPoints != null && lastRouteProgressLegStepPoints.size() >= 2) {
                // calculate distance to step's polyline
                inPath = PolyUtil.isLocationOnPath(falseLocation, lastRouteProgressLegStepPoints, false, 45);

                // only for debug
                if (IsonzoXRApplication.isDemoReroute) {
                    // Debug-only value, shown through lastOffRouteDistance; Math.max keeps it at
                    // -1 or above.
                    distToStepPolyline = NavigationUtils.distancePointToPath(falseLocation, lastRouteProgressLegStepPoints) * 10000000;
                    distToStepPolyline = Math.max(-1, distToStepPolyline);
                }
            }
        } catch (Exception ex) { }

        boolean e01 = navState == RouteState.OFFROUTE;
        boolean e02 = navState == RouteState.INVALID;
        boolean e04 = !inPath || lastDistToGps > 45;

        // Non-short-circuit OR of the flags. Example: navigator state on route, fix 30 m from the
        // navigator point but 60 m from the step polyline, gives true through e04.
        result = false |
                e01 |
                e02 |
                e04;

        // Stored for the debug overlay. lastOffRouteCustom also stops onProgressChange from
        // advancing remainingWaypoints.
        lastOffRouteCustom = result;
        lastOffRouteDistance = distToStepPolyline;
        lastInPath = inPath;

        return result;
    }

    /**
     * Shown in the debug text: counter01 counts overlay refreshes and counter02 counts custom
     * off-route checks.
     */
    int counter01 = 0;
    int counter02 = 0;

    /**
     * Builds the text of the activity's off-route debug view. The first line has the counters and
     * flags. When a route progress and a GPS fix exist, it adds 1-based leg and step numbers, step
     * traveled and remaining, leg remaining, the fix, the progress state and the distance figures.
     */
    @SuppressLint("DefaultLocale")
    private void UpdatePathProgressDebug(Location location, RouteProgress routeProgress) {
        counter01++;

        MapAndPlayerActivity activity = (MapAndPlayerActivity)getActivity();
        TextView view = activity.offRouteDebug;

        Location lastGPSLocation = ((IsonzoXRApplication) getActivity().getApplication()).locationManager.getLastKnownLocation();
        LatLng geoPoint2 = new LatLng(lastSnappedLocation.getLatitude(), lastSnappedLocation.getLongitude());
        LatLng geoPoint1 = new LatLng(location.getLatitude(), location.getLongitude());

        double distToFalseLoc = -1;
        LatLng falseLocation = geoPoint1;
        if (location != null && lastGPSLocation != null) {
            falseLocation = new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude());
            distToFalseLoc = SphericalUtil.computeDistanceBetween(falseLocation, geoPoint1);
        }

        double dist2 = SphericalUtil.computeDistanceBetween(falseLocation, geoPoint2);

        String debugText = String.format("upd=%d ott=%d dlg=%d path=%s offtrack=%s",
                counter01, counter02, activity.dialogOffRouteSequenceCounter, lastInPath, lastOffRouteCustom, distToFalseLoc, lastOffRouteDistance);

        if (lastRouteProgress != null && lastGPSLocation != null) {
            String loc1 = String.format("(%.5f,%.5f)", geoPoint1.latitude, geoPoint1.longitude);
            String loc2 = String.format("(%.5f,%.5f)", falseLocation.latitude, falseLocation.longitude);
            String loc3 = String.format("(%.5f,%.5f)", geoPoint2.latitude, geoPoint2.longitude);

            // Distance from the route's destination to the end of the full path. Adding it to the
            // route remaining gives the path remaining, e.g. off 1200 plus toDest 300 shows rem
            // 1500.
            double offset = ((MapAndPlayerActivity) getActivity()).remainingDistanceOffset;

            debugText += String.format("\n" +
                            "leg:%d/%d step:%d/%d " +
                            "dist=%.3f/%.1f/%.1f\n" +
                            "gps=%s %s\n" +
                            "off=%.1f toDest=%.1f rem=%.1f",
                    lastRouteProgress.legIndex() + 1, lastRouteProgress.directionsRoute().legs().size(),
                    lastRouteProgress.currentLegProgress().stepIndex() + 1, lastRouteProgress.currentLeg().steps().size(),
                    lastRouteProgress.currentLegProgress().currentStepProgress().distanceTraveled(),
                    lastRouteProgress.currentLegProgress().currentStepProgress().distanceRemaining(),
                    lastRouteProgress.currentLegProgress().distanceRemaining(),
                    loc2,
                    lastRouteProgress.currentState().toString(),
                    offset, lastRouteProgress.distanceRemaining(), offset + lastRouteProgress.distanceRemaining()
            );
        }

        view.setText(debugText);
    }

    double lastDistToGps = 0;
    boolean lastInPath = false;
    public boolean lastOffRouteCustom = false;


    /**
     * Binds the views and hides most of the stock navigation UI: summary sheet, cancel button, way
     * name, feedback, reroute layout, alert view and instruction view. Directions appear only in
     * this fragment's own card, which CreateRouteMultiWaypoints makes visible. initialize
     * registers this fragment as the ready callback, and onNavigationReady continues the setup.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bind the views
        navigationView = view.findViewById(R.id.navigationView);

        isMapMuted = !IsonzoXRApplication.getStorageData().isMapAudioOn();

        instructionView = view.findViewById(R.id.instructionView);

        summaryBottomSheet = view.findViewById(R.id.summaryBottomSheet);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        wayNameView = view.findViewById(R.id.wayNameView);
        upcomingDistanceText = view.findViewById(R.id.stepDistanceText);
        directionsArrowView = view.findViewById(R.id.directionsArrowView);
        navigationViewDirectionsDistance = view.findViewById(R.id.navigationViewDirectionsDistance);
        navigationViewDirectionsText = view.findViewById(R.id.navigationViewDirectionsText);
        mapView = view.findViewById(R.id.navigationMapView);
        directionsLL = view.findViewById(R.id.directionsLL);

        summaryBottomSheet.setVisibility(View.INVISIBLE);
        cancelBtn.setVisibility(View.INVISIBLE);
        wayNameView.setVisibility(View.INVISIBLE);

        // Feedback button
        navigationView.findViewById(R.id.feedbackFab).setVisibility(View.GONE);

        // instruction bottom banner
        view.findViewById(R.id.instructionLayoutText).setVisibility(View.GONE);

        // hide re-route dialog
        view.findViewById(R.id.rerouteLayout).setVisibility(View.GONE);

        view.findViewById(R.id.feedbackText);

        upcomingDistanceText.setVisibility(View.INVISIBLE);

        // hide the alert view
        view.findViewById(R.id.alertView).setVisibility(View.GONE);

        // instruction view - directions like "Turn Left"
        instructionView.setClickable(false);
        instructionView.setVisibility(View.INVISIBLE);

        // the directions card on top
        directionsLL.setVisibility(View.GONE);

        // initialize navigation with its position and the result callback
        Location demoStartPoint = Utils.pathNavigationDemoStartLocation(selectedPath.getIndex());
        // Initial camera at the path's demo start location at zoom 6, a wide view.
        CameraPosition position = new CameraPosition.Builder()
                .target(new com.mapbox.mapboxsdk.geometry.LatLng(demoStartPoint.getLatitude(), demoStartPoint.getLongitude()))
                .zoom(6)
                .build();

        Mapbox.setConnected(true);

        navigationView.onCreate(savedInstanceState);
        navigationView.initialize(this, position);

        // Creates speechPlayer; setupOptions attaches it to every route it builds only when it is
        // not null.
        SpeechSetup();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Map-Navigation");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("%s", selectedPath.getName()));
        ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // debug button: unlock the next tour and re-route
        if (IsonzoXRApplication.isDemoUnlock) {
            try {
                ImageButton btn = (ImageButton) view.getRootView().findViewById(R.id.unlockButtonDebug);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(v -> {
                    UnlockNextTour(true, true);
                    CreateRouteMultiWaypoints(true, true, true, null);
                });
            }
            catch (Exception ex){ }
        }

        // Demo reroute button: rebuilds the route on demand with the same flags as onOffRoute.
        if (IsonzoXRApplication.isDemoReroute) {
            try {
                LinearLayout mapLayer = (LinearLayout)view.findViewById(R.id.mapLL);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Button btn = new Button(getContext());
                btn.setText("RE-ROUTE");
                mapLayer.addView(btn, params);
                btn.setOnClickListener(v -> {
                    CreateRouteMultiWaypoints(true, true, true, null);
                });
            }
            catch (Exception ex){ }
        }
    }

    /**
     * NavigationView wraps a MapView, so each fragment lifecycle call is forwarded to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        navigationView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        navigationView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        navigationView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The view's state is written into outState before the superclass saves it.
        navigationView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        navigationView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        navigationView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        navigationView.onDestroy();

        // Releases the speech player created in SpeechSetup, if setup succeeded.
        if (speechPlayer != null)
            speechPlayer.onDestroy();
    }

    /**
     * Caps map zoom at 20 and applies the offline style through onMapReady, then builds the
     * full-path route for drawing. Any failure there, including an empty tour list, is shown as a
     * long toast and logged rather than thrown. The sound control is hidden afterwards.
     */
    @Override
    public void onNavigationReady(boolean isRunning) {
        // access the map when the navigator is ready
        MapboxMap map = navigationView.retrieveNavigationMapboxMap().retrieveMap();
        map.setMaxZoomPreference(20);

        onMapReady(map);

        try {
            CreateRouteMultiWaypointsForPathDrawing(false, false, false);
        } catch (Exception ex) {
            Toast.makeText(getContext(), "Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("ROUTING", ex.getMessage());
            Log.e("ROUTING", ex.toString());
            ex.printStackTrace();
        }

        // hide the volume icon, forcing slient mode
        navigationView.findViewById(R.id.soundLayout).setVisibility(View.GONE);
    }

    RouteState lastOffDetectState = null;

    /**
     * Counts calls, keeps the navigator's off-route engine on the first call outside autoplay, and
     * clears the custom off-route flag in autoplay. It installs a DynamicCamera subclass whose
     * tilt and zoom always return 60 and 18, whatever the route information.
     */
    @Override
    public void onNavigationRunning() {
        navigationRunningCounter++;

        MapboxNavigation mn = navigationView.retrieveMapboxNavigation();
        if (mn!= null) {
            if (IsonzoXRApplication.isDemoAutoplay)
            {
                lastOffRouteCustom = false;
            }
            else {
                if (orEngine == null) orEngine = (OffRouteDetector) mn.getOffRouteEngine();
            }
        }

        // setup the custom camera behaviour: do not zoom in excess when overview
        DynamicCamera camera = new DynamicCamera(navigationView.retrieveNavigationMapboxMap().retrieveMap()) {
            private static final double MAX_CAMERA_TILT = 60.0;
            private static final double MAX_CAMERA_ZOOM = 20.0;
            private static final double MIN_CAMERA_TILT = 45.0;
            private static final double MIN_CAMERA_ZOOM = 12.0;
            protected static final int DEFAULT_TILT = 60;
            protected static final double DEFAULT_ZOOM = 18;

            @Override
            public double tilt(RouteInformation routeInformation) {
                return DEFAULT_TILT;
            }

            @Override
            public double zoom(RouteInformation routeInformation) {
                return DEFAULT_ZOOM;
            }
        };

        if (mn != null) mn.setCameraEngine(camera);
    }

    /**
     * Refuses a library reroute when the selected path cannot be started from the last known
     * location, unless demo rerouting is on. In that case it stops navigation and asks the
     * activity for its out-of-area dialog.
     */
    @Override
    public boolean allowRerouteFrom(Point point) {

        if (!Utils.isPathStartable(
                ((IsonzoXRApplication) getActivity().getApplication()).selectedPathIndex,
                ((IsonzoXRApplication) getActivity().getApplication()).locationManager.getLastKnownLocation())
                && !IsonzoXRApplication.isDemoReroute) {
            stopNavigation();
            if (IsonzoXRApplication.isDemoReroute) {
                Toast.makeText(getContext(), "allowRerouteFrom() false stopping navigation", Toast.LENGTH_LONG).show();
            }

            // Out of route
            ((MapAndPlayerActivity)getActivity()).showOutOfCollioDialog();
            return false;
        }

        // true: stops and triggers the routing engine
        // false: i'll stop the navigation
        return true;
    }

    /**
     * Rebuilds the route itself instead of taking the library's reroute: stops navigation, forces
     * a new route from the current fix, and ignores the activity's start index.
     */
    @Override
    public void onOffRoute(Point point) {
        CreateRouteMultiWaypoints(true, true, true, null);
    }

    @Override
    public void onRerouteAlong(DirectionsRoute directionsRoute) {
        if (IsonzoXRApplication.isDemoReroute) {
            Toast.makeText(getContext(), "onRerouteAlong()", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onFailedReroute(String errorMessage) {
        if (IsonzoXRApplication.isDemoReroute) {
            Toast.makeText(getContext(), "FailedReroute: " + errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onArrival() {
    }

    /**
     * Runs on every location update. It records the progress and refreshes the cached step
     * polyline. On multi-leg routes it unlocks passed waypoints and re-routes. Otherwise it
     * advances tours when a leg changes, or confirms arrival on the last leg, then forwards
     * progress to the activity. Any exception drops the rest of the update.
     */
    @Override
    public void onProgressChange(Location location, RouteProgress routeProgress) {

        try {
            lastKnownLocation = location;

            // sync progress to directions card (with the maneuver arrow)
            navigationViewDirectionsDistance.setText(upcomingDistanceText.getText());

            lastRouteProgress = routeProgress;

            lastRouteProgressUpdated = new Date().getTime();
            // Delta from the previous update, e.g. 120 m then 135 m traveled gives 15.
            lastRouteProgressDistanceDelta = lastRouteProgress.distanceTraveled() - lastRouteProgressDistance;
            lastRouteProgressDistance = lastRouteProgress.distanceTraveled();

            // Refreshes the current step's points that IsUserOffRouteDetectorCustom tests against;
            // if conversion throws, the previous points stay.
            if (String.format("%d|%d", routeProgress.legIndex(), routeProgress.currentLegProgress().stepIndex()) != lastRouteProgressLegStepHash || lastRouteProgressLegStepPoints == null) {
                try {
                    lastRouteProgressLegStepPoints = NavigationUtils.ConvertToPolyline(routeProgress.currentStepPoints());
                }
                catch (Exception ex) {}
            }

            // Start # aggiornamento in caso di journey multi-tappa
            if (routeProgress.directionsRoute().legs().size() > 1) {

                // Journey in più tappe. Controllo se posso andare alla prossima
                Point userNavPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                // lowestLeg stays -1 unless some leg ends within 25 m of the user.
                int lowestLeg = -1;
                double lowestDistance = Double.MAX_VALUE;

                // Checks every leg of the route, including legs already passed, and keeps the one
                // whose last geometry point is closest.
                for (int counterLeg = 0; counterLeg < routeProgress.directionsRoute().legs().size(); counterLeg++) {
                    // verifico se l'utente ha raggiunto il prossimo tratto di gamba. L'indice ottenuto è il leg già coperto

                    RouteLeg legCurrent = routeProgress.directionsRoute().legs().get(counterLeg);
                    LegStep step1 = legCurrent.steps().get(0);
                    LegStep stepz = legCurrent.steps().get(legCurrent.steps().size() - 1);

                    double dstPtTailFirstInstr = TurfMeasurement.distance(
                            userNavPoint,
                            step1.maneuver().location(),
                            "meters"
                    );

                    // Step geometry is a precision-6 polyline; its final point is where the leg
                    // ends.
                    List<Point> polyLine = PolylineUtils.decode(stepz.geometry(),6);
                    Point pointZ = polyLine.get(polyLine.size() - 1);
                    double dst = TurfMeasurement.distance(
                            userNavPoint,
                            pointZ,
                            "meters"
                    );

                    // possibile matching di fine leg
                    if (dst >= 25) continue;

                    // Ties go to the later leg because of <=. Example: leg ends at 10 m, 24 m and
                    // 30 m give leg 0, since 30 m fails the 25 m filter and 10 is below 24.
                    if (dst <= lowestDistance){
                        lowestDistance = dst;
                        lowestLeg = counterLeg;
                    }
                }

                if (lowestLeg >= 0) {
                    // unlock the passed waypoints, raise the flag if any unlocked state changes
                    boolean isPoiUnlocked = false;
                    // Unlocks the locked WAYPOINT tours at indexes below lowestLeg, e.g. lowestLeg
                    // 2 checks tours 0 and 1. Math.min keeps the loop inside tourWrappers.
                    for (int i=0; i<Math.min(lowestLeg, tourWrappers.size()); i++){
                        TourWrapper tw = tourWrappers.get(i);
                        if (tw.isUnlocked() == false && tw.isWayPoint()) {
                            IsonzoXRApplication.getStorageData().unlockTour(tw.getId());
                            isPoiUnlocked = true;
                        }
                    }

                    // Any change re-routes from the current fix and skips the rest of this update,
                    // because the route's leg layout no longer matches the unlocks.
                    if (isPoiUnlocked) {
                        CreateRouteMultiWaypoints(true, true, true, location);
                        return;
                    }
                }
            }
            // End # aggiornamento in caso di journey multi-tappa

            if ((remainingWaypoints < 0 || remainingWaypoints != routeProgress.remainingWaypoints()) && !lastOffRouteCustom) {

                // Taken on the first update after a route, or when the remaining-waypoint count
                // changes, but only while the custom off-route flag is clear. UnlockNextTour then
                // unlocks the tour at getCurrentPoiIndex.
                remainingWaypoints = routeProgress.remainingWaypoints();
                try {
                    UnlockNextTour(false, false);
                }
                catch (Exception ex){}

            } else if (remainingWaypoints <= 1) {

                // Reached when the count did not change, or when the off-route flag blocked the
                // branch above, and at most one waypoint remains.
                String stepManeuverType = routeProgress.currentLegProgress().currentStep().maneuver().type();
                boolean isArrivalStepManeuver = stepManeuverType.contains("arrive");
                double distToComplete = lastRouteProgress.distanceRemaining();
                double locationDist = -1;
                boolean isValid = false;

                // Arrival checks start within 25 m of the route end or on an arrive maneuver.
                if (distToComplete <= 25 || isArrivalStepManeuver) {

                    // Counts updates whose remaining distance repeats exactly. The reset to
                    // Double.MAX_VALUE on each new route makes the first reading differ.
                    if (lastDistToComplete == distToComplete)
                        nullProgressCounter ++;
                    else nullProgressCounter = 0;

                    // Arrival is accepted on an arrive maneuver, within 5 m, when the distance
                    // grew (the user walked past the end), or on the third equal reading in a row,
                    // e.g. 12.0, 12.0, 12.0 raises the counter to 2.
                    if (isArrivalStepManeuver || distToComplete <= 5 || lastDistToComplete < distToComplete || nullProgressCounter >= 2) {
                        isValid = true;
                    }

                    // Straight-line meters from the last fix to the destination tour, independent
                    // of the route geometry.
                    locationDist = lastKnownLocation.distanceTo(currentDestinationPoi.getLocation());

                    Log.i("onProgressChange", String.format(Locale.US, "isValid:%s isArrival:%s nullProgress:%d  distToComplete=%f  last=%f  dist=%f", isValid, isArrivalStepManeuver, nullProgressCounter, distToComplete, lastDistToComplete, locationDist));

                    lastDistToComplete = distToComplete;

                    if (isValid){
                        int remaining = 0;
                        // Counts locked tours on the path that are neither WAYPOINT nor START; if
                        // none are left the path is finished.
                        for (TourWrapper tw : allPathTourWrappersToVisit){
                            if (tw.isUnlocked()) continue;
                            switch (tw.getPayload())
                            {
                                case WAYPOINT:
                                case START:
                                    break;
                                default:
                                    remaining ++;
                                    break;
                            }
                        }

                        if (remaining == 0) {
                            navigationIsCompleted();
                            return;
                        }

                        // se per qualche motivo l'arrivo combiaccia con la POI
                        if (locationDist <= 25) {
                            try { UnlockNextTour(false, true); } catch (Exception ex) { Log.e("unlock", ex.getMessage()); }

                            if (remaining <= 1 && selectedPath.isLinear()) {
                                navigationIsCompleted();
                                return;
                            }
                            CreateRouteMultiWaypoints(true, true, true, lastKnownLocation);
                            return;
                        }
                    }
                }
            }

            // Lets the activity update its own progress display; any failure there is ignored.
            try {
                MapAndPlayerActivity activity = (MapAndPlayerActivity)getActivity();
                activity.UpdatePathProgress(location, routeProgress);
            } catch (Exception ex){}

            if (IsonzoXRApplication.isDemoReroute) {
                UpdatePathProgressDebug(location, routeProgress);
            }
        } catch (Exception ex) {}
    }

    /**
     * Stops navigation and unlocks the destination if still locked. It logs a general completion
     * event and one keyed by the 1-based path index, then tells the activity the path is done,
     * passing true for circular paths.
     */
    private void navigationIsCompleted() {
        stopNavigation();

        if (currentDestinationPoi != null && !currentDestinationPoi.isUnlocked()) {
            IsonzoXRApplication.getStorageData().unlockTour(currentDestinationPoi.getId());
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Path-Completed");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("%s", selectedPath.getName()));
        ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Bundle bundlez = new Bundle();
        bundlez.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Path-Completed-" + (selectedPath.getIndex() + 1));
        ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundlez);

        ((MapAndPlayerActivity)getActivity()).onTrackCompletedEvent(!selectedPath.isLinear());
    }

    /**
     * Shows the normalized primary text and maneuver arrow in this fragment's directions card. A
     * null return keeps the library from showing its own banner.
     */
    @Override
    public BannerInstructions willDisplay(BannerInstructions instructions) {
        String instr = instructionTextNormalize(instructions.primary().text());
        navigationViewDirectionsText.setText(instr);

        directionsArrowView.setDrivingSide(instructions.primary().drivingSide());
        directionsArrowView.setManeuverTypeAndModifier(instructions.primary().type(), instructions.primary().modifier());

        return null;
    }

    /**
     * Inspects the milestone type and reads its banner or instruction into locals; no fragment
     * state changes here.
     */
    @Override
    public void onMilestoneEvent(RouteProgress routeProgress, String instructions, Milestone milestone) {
        Log.d("Constraints", "onWaypointReachedEvent()");
        if (milestone instanceof BannerInstructionMilestone) {
            BannerInstructionMilestone milestoneBI = (BannerInstructionMilestone)milestone;
            BannerInstructions bi = milestoneBI.getBannerInstructions();
        }
        else if (milestone instanceof VoiceInstructionMilestone) {
            // nothing to read from voice milestones
        }
        else if (milestone instanceof RouteMilestone){
            RouteMilestone milestoneBI = (RouteMilestone)milestone;
            String instruction = milestoneBI.getInstruction();
        }
        else if (milestone instanceof StepMilestone){
            StepMilestone milestoneBI = (StepMilestone)milestone;
            String instruction = milestoneBI.getInstruction();
        }
    }

    @Override
    public void onInstructionListVisibilityChanged(boolean visible) {

        Log.d("Constraints", "onInstructionListVisibilityChanged()");

    }

    /**
     * Filters each library voice announcement: null drops it. Muted map audio drops everything.
     * voiceSubstitutions rewrites the text and may drop it. While speech is muted, only an
     * optional beep plays. Otherwise ambient audio is faded for the announcement. An exception
     * returns the announcement as rewritten so far.
     */
    @Override
    public SpeechAnnouncement willVoice(SpeechAnnouncement announcement) {
        Log.d("Constraints", "willVoice() text=" + announcement.announcement());
        Log.d("Constraints", "willVoice() ssml=" + announcement.ssmlAnnouncement());

        if (isMapMuted) return null;

        // tweaking mapbox clients web speech data to be coherent with our location and mouth tempo
        try {
            announcement = voiceSubstitutions(announcement);

            if (announcement == null) return announcement;

            if (_speechMutedState) {
                try {
                    if (_speechBeepsEnabled) Beeper();
                } catch (Exception ex) { }

                return null;
            }

            if (((MapAndPlayerActivity)getActivity()).playerFragment.audioServiceBinder.IsAmbientAudioActive()) {
                ((MapAndPlayerActivity) getActivity()).playerFragment.audioServiceBinder
                        .AmbientAudioFadeOnSpeech(announcement.announcement());
            }
        } catch (Exception ex) { }

        return announcement;
    }

    /**
     * Safe to call before any route exists: navigation is stopped only after the first
     * startNavigation.
     */
    public void stopNavigation() {
        if (navigationView != null) {
            if (navigationInitialized) navigationView.stopNavigation();
        }
    }

    /**
     * Applies the offline map style and shows the compass; onNavigationReady calls this directly
     * with the navigation map.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {

        // access map and other items when the view is populated
        this.mapboxMap = mapboxMap;

        mapboxMap.setStyle(OfflineUtils.getOfflineMapStyleBuilder());
        NavigationUtils.DisplayCompass(this.mapboxMap);
    }

    /**
     * Maps a tour to an image id registered in DrawRoute. Media types use gray when unlocked and
     * white when locked, e.g. an unlocked AR tour gives "ar_gray". Null, start tours not named
     * End, and unknown types give "start".
     */
    private String getPoiIconImageId(TourWrapper tw) {
        // builds an ID understable by the MapBox library
        if (tw == null) return "start";

        switch (tw.getPayload()){
            case START:
                if (tw.getName().equals("End")) return "end";
                return "start";
            case AUDIO: return tw.isUnlocked()?  "audio_gray" : "audio_white";
            case AR: return tw.isUnlocked()? "ar_gray" : "ar_white";
            case VR: return tw.isUnlocked()? "vr_gray" : "vr_white";
            case PV: return tw.isUnlocked()? "vp_gray" : "vp_white";
            default: return "start";
        }
    }

    /**
     * Current step polyline as LatLng points for PolyUtil, and a step key that
     * CreateRouteMultiWaypoints resets on every new route.
     */
    private List<LatLng> lastRouteProgressLegStepPoints = null;
    private String lastRouteProgressLegStepHash = null;

    /**
     * Draws the full path and its icons once the style is loaded. It fills
     * waypointRemainingDistance, gives the activity the full length, adds the path line, registers
     * icon images, creates both symbol managers and places icons. It then picks the starting
     * direction, which ends in a navigation route.
     */
    @SuppressLint({"DefaultLocale", "UseCompatLoadingForDrawables"})
    private void DrawRoute(@NonNull Style loadedMapStyle, DirectionsRoute currentRoute) {

        // Each leg adds a 0 entry, then its length is added to every entry so far. Legs of 100,
        // 200 and 300 m give [600, 500, 300], then the two trailing zeros make [600, 500, 300, 0,
        // 0].
        waypointRemainingDistance.clear();
        for (RouteLeg leg : currentRoute.legs()) {
            double legRemainingDistance = leg.distance();
            waypointRemainingDistance.add(0.);

            for (int i = 0; i < waypointRemainingDistance.size(); i++) {
                waypointRemainingDistance.set(i, waypointRemainingDistance.get(i) + legRemainingDistance);
            }
        }
        waypointRemainingDistance.add(0.);
        waypointRemainingDistance.add(0.);

        ((MapAndPlayerActivity)getActivity()).fullTrackLength = currentRoute.distance();

        // Add the route source to the map.
        int id = Utils.pathGetGeoJsonId(((IsonzoXRApplication) getActivity().getApplication()).selectedPathIndex);

        // One GeoJSON source feeds two line layers, each inserted directly below the navigation
        // route layer. The narrower dark line is added second, so it sits above the wide light
        // one.
        loadedMapStyle.addSource(new GeoJsonSource("route-layer-fullpath",
                FeatureCollection.fromFeatures(new Feature[] {})));

        LineLayer routeLayer = new LineLayer("route-source-fullpath", "route-layer-fullpath");
        routeLayer.setProperties(
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
                lineWidth(12f),
                lineColor(getResources().getColor(R.color.path_all)));
        loadedMapStyle.addLayerBelow(routeLayer, "mapbox-navigation-route-layer");

        LineLayer routeLayerAlt = new LineLayer("route-source-fullpath" + "_stroke", "route-layer-fullpath");
        routeLayerAlt.setProperties(
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
                lineWidth(6f),
                lineColor(getResources().getColor(R.color.path_all_dark)));
        loadedMapStyle.addLayerBelow(routeLayerAlt, "mapbox-navigation-route-layer");

        // Route geometry is a precision-6 polyline turned into LineString GeoJSON; with no route,
        // the path's stored GeoJSON file is loaded instead.
        if (currentRoute != null) {
            String coordinatesPolyline = LineString.fromPolyline(currentRoute.geometry(), 6).toJson();
            GeoJsonSource journeyTracker = ((GeoJsonSource) loadedMapStyle.getSourceAs("route-layer-fullpath"));
            if (journeyTracker != null) journeyTracker.setGeoJson(coordinatesPolyline);
        } else {
            GeoJsonSource journeyTracker = ((GeoJsonSource) loadedMapStyle.getSourceAs("route-layer-fullpath"));
            if (journeyTracker != null) {
                String geoJsonPath = Utils.loadGeoJSONString(getContext(), id);
                if (geoJsonPath != null)
                    journeyTracker.setGeoJson(geoJsonPath);
            }
        }

        // Registers every image id that getPoiIconImageId and UpdatePoiIcons can return, so
        // symbols never name a missing image.
        loadedMapStyle.addImage(  "ar_gray",  BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_ar_gray)),false);
        loadedMapStyle.addImage("vr_gray", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_vr_gray)), false);
        loadedMapStyle.addImage("audio_gray", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_note_gray)), false);
        loadedMapStyle.addImage("vp_gray", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_video_gray)), false);

        loadedMapStyle.addImage(  "ar_white",  BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_ar_white)),false);
        loadedMapStyle.addImage("vr_white", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_vr_white)), false);
        loadedMapStyle.addImage("audio_white", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_note_white)), false);
        loadedMapStyle.addImage("vp_white", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_video_white)), false);

        loadedMapStyle.addImage("start", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_path_start)), false);
        loadedMapStyle.addImage("end", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(R.drawable.icon_path_end)), false);

        // Circle marker images vary by path index; the filled one marks locked tours.
        int imageID = Utils.waypointPathDrawableID(((IsonzoXRApplication) getActivity().getApplication()).selectedPathIndex);
        loadedMapStyle.addImage("circle_waypoint", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(imageID)),false);
        imageID = Utils.waypointPathFilledDrawableID(((IsonzoXRApplication) getActivity().getApplication()).selectedPathIndex);
        loadedMapStyle.addImage("circle_waypoint_filled", BitmapUtils.getBitmapFromDrawable(
                getResources().getDrawable(imageID)),false);

        // Only circle markers respond to taps. The symbol data carries the tour id, and a tap on
        // an unlocked media tour opens it through the activity. Any lookup failure is ignored.
        symbolManager1 = new SymbolManager(mapView, mapboxMap, loadedMapStyle, "mapbox-navigation-waypoint-layer");
        symbolManager1.setIconAllowOverlap(true);
        symbolManager1.addClickListener(symbol -> {
            String poiID = "";
            try {
                poiID = symbol.getData().getAsJsonObject().get("tourId").getAsString();
                TourWrapper tw = selectedPath.getTour(poiID);
                if (tw == null) return;

                if (tw.isMediaPOI() && tw.isUnlocked()) {
                    ((MapAndPlayerActivity)getActivity()).onWaypointClickedEvent(tw);
                }
            }
            catch (Exception ex){

            }
        });

        symbolManager2 = new SymbolManager(mapView, mapboxMap, loadedMapStyle, "mapbox-navigation-waypoint-layer");
        symbolManager2.setIconAllowOverlap(true);

        // draw waypoints
        List<TourWrapper> wp = new ArrayList<TourWrapper>();
        for (TourWrapper tw : allPathTourWrappersToVisit)
            wp.add(tw);

        symbolMap1.clear();

        // The loop is inclusive, so a looping path of 4 tours visits j = 0 to 4 and j = 4 wraps to
        // the first tour. A non-looping path visits 0 to 3.
        int sequenceSize = duplicateStartPointAtEnd? wp.size() : wp.size() - 1;
        for (int j=0; j<= sequenceSize; j++) {
            // wrap to loop
            TourWrapper tw = wp.get(j % wp.size());

            // WAYPOINT tours are routing points only and get no icon.
            if (tw == null || tw.getPayload() == TourWrapper.TourType.WAYPOINT) continue;

            String renderID = getPoiIconImageId(tw);

            // take LatLng from the route waypoints instead of local data when available
            com.mapbox.mapboxsdk.geometry.LatLng ll = new com.mapbox.mapboxsdk.geometry.LatLng(
                    tw.getLocation().getLatitude(), tw.getLocation().getLongitude());
            // Aligns j with the tail of the routed waypoints. With 6 waypoints and sequenceSize 4,
            // j = 0 reads index 1 and j = 4 reads index 5. Indexes out of range keep the tour's
            // stored coordinates.
            int idxInDirectionsWaypoints = directionsWaypoints.size() - (sequenceSize + 1 - j);
            if (idxInDirectionsWaypoints >= 0 && idxInDirectionsWaypoints < directionsWaypoints.size()) {
                ll = new com.mapbox.mapboxsdk.geometry.LatLng(directionsWaypoints.get(idxInDirectionsWaypoints).location().latitude(),
                        directionsWaypoints.get(idxInDirectionsWaypoints).location().longitude());
            }

            JsonObject jobj = new JsonObject();
            jobj.addProperty("tourId", tw.getId());

            // Default offset is a half-unit nudge; start icons are lifted higher, and those named
            // End a little less.
            Float[] offset = {-0.5F, -0.5F};
            if (tw.isStartPOI()) {
                offset = (tw.getName().equals("End")) ?
                        new Float[]{0F, -10F} :
                        new Float[]{0F, -20F};
            }

            SymbolOptions options = new SymbolOptions()
                            .withLatLng(ll)
                            .withData(jobj)
                            .withIconImage(renderID)
                            .withIconSize(1.0f)
                    .withIconOffset(offset);

            // putIfAbsent keeps the first symbol per tour id, so the wrapped repeat is drawn but
            // not tracked for restyling.
            symbolMap2.putIfAbsent(tw.getId(), symbolManager2.create(options));

            // START tours get the type icon only, no circle marker.
            if (tw.getPayload() == TourWrapper.TourType.START) continue;

            renderID = tw.isUnlocked()? "circle_waypoint" : "circle_waypoint_filled";

            options = new SymbolOptions()
                    .withLatLng(ll)
                    .withData(jobj)
                    .withIconImage(renderID)
                    .withIconSize(1.5f)
                    .withIconOffset(new Float[] { 0F, 0F});

            symbolMap1.putIfAbsent(tw.getId(), symbolManager1.create(options));
        }

        // Falls back to the constructor coordinates when there is no fix; in autoplay the path's
        // demo start decides the nearest tour instead.
        lastKnownLocation = ((IsonzoXRApplication) getActivity().getApplication()).locationManager.getLastKnownLocation();

        if (lastKnownLocation == null) {
            lastKnownLocation = new Location("");
            lastKnownLocation.setLatitude(userStartLatitude);
            lastKnownLocation.setLongitude(userStartLongitude);
        }

        Location lastGPSLocation2 = IsonzoXRApplication.isDemoAutoplay? selectedPath.getDemoStartLocation() : lastKnownLocation;

        TourWrapper nearestTW = selectedPath.getClosestTour(lastGPSLocation2);
        int nearestIndex = selectedPath.getTourIndex(nearestTW);

        // On a linear path, starting near one of the last two tours goes north. Starting near any
        // other tour past index 1 asks the user which way to go. Anywhere else routes in stored
        // order. The dialog cannot be dismissed by tapping outside or with the back key, so no
        // route starts until a direction is picked.
        if (selectedPath.isLinear() && nearestIndex >= selectedPath.getTours().size() - 2) {
            goThroughTheNorth(nearestTW);
        }
        else if (selectedPath.isLinear() && nearestIndex > 1) {
            final CustomDialog dialog = new CustomDialog(getActivity(), R.string.direction_choose, R.string.direction_choose_description);
            dialog.setPositiveButtonOnClickListener(v -> {
                dialog.dismiss();
                goThroughTheNorth(nearestTW);
            });
            dialog.setDialogTint(selectedPath.getColorID());
            dialog.setPositiveButtonText(getString(R.string.direction_north));
            dialog.setNegativeButtonOnClickListener(v -> {
                dialog.dismiss();
                goThroughTheSouth(nearestTW);
            });
            dialog.setNegativeButtonText(getString(R.string.direction_south));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
        else {
            CreateRouteMultiWaypoints(false, false, false, null);
        }
    }

    /**
     * Keeps tw and every tour before it, in reverse order, and drops the later tours without
     * unlocking them. For example, A B C D E with tw=C becomes [C, B, A]. The remaining distances
     * become those back to the first tour, in the same order.
     */
    private void goThroughTheNorth(TourWrapper tw) {
        List<TourWrapper> buff = new ArrayList<TourWrapper>();
        List<Double> distances = new ArrayList<Double>();

        boolean selected = false;

        for(int i=allPathTourWrappersToVisit.size()-1; i>=0; i--)
        {
            if (allPathTourWrappersToVisit.get(i).getId().equals(tw.getId()))
                selected = true;
            if (selected) {
                buff.add(allPathTourWrappersToVisit.get(i));
                // Distance back to the first tour. With [600, 500, 300, 0, 0] and tw at index 2,
                // the entries for C, B and A are 300, 100 and 0.
                distances.add(waypointRemainingDistance.get(0) - waypointRemainingDistance.get(i));
            }
        }

        // Runs while the full list is still in place, so every tour's icon is restyled before the
        // later ones are dropped.
        UpdatePoiIcons();

        allPathTourWrappersToVisit = buff;
        waypointRemainingDistance = distances;

        CreateRouteMultiWaypoints(false, false, false, null);
    }

    /**
     * Unlocks every tour before tw and keeps tw and the tours after it. For example, A B C D E
     * with tw=C unlocks A and B and leaves [C, D, E], and the remaining distances of C, D and E.
     */
    private void goThroughTheSouth(TourWrapper tw) {
        List<TourWrapper> buff = new ArrayList<TourWrapper>();

        boolean selected = false;

        for(int i=0; i<allPathTourWrappersToVisit.size(); i++)
        {
            TourWrapper twX = allPathTourWrappersToVisit.get(i);
            if (twX.getId().equals(tw.getId())) {
                selected = true;
            }
            else if (selected == false) {
                // Tours before tw are unlocked in storage, which turns their icons gray in
                // UpdatePoiIcons.
                IsonzoXRApplication.getStorageData().unlockTour(twX.getId());
                continue;
            }

            buff.add(allPathTourWrappersToVisit.get(i));
        }

        UpdatePoiIcons();

        // Needs the old list size, so it runs before the list is replaced. Five tours with tw = C
        // drop two, and the sublist starts at index 2.
        waypointRemainingDistance = new ArrayList<Double>(waypointRemainingDistance.subList(
                allPathTourWrappersToVisit.size() - buff.size(), waypointRemainingDistance.size()));
        allPathTourWrappersToVisit = buff;

        CreateRouteMultiWaypoints(false, false, false, null);
    }

    /**
     * Sets each tracked circle to its unlocked or locked image and each type icon to
     * getPoiIconImageId's choice, pushing an update only when the image id differs.
     */
    public void UpdatePoiIcons() {
        for (TourWrapper tw : allPathTourWrappersToVisit) {
            Symbol symbol = null;
            String renderID = null;
            symbol = symbolMap1.get(tw.getId());

            if (symbol != null) {
                renderID = tw.isUnlocked()? "circle_waypoint" : "circle_waypoint_filled";

                if (renderID != symbol.getIconImage()) {
                    symbol.setIconImage(renderID);
                    symbolManager1.update(symbol);
                }
            }

            symbol = symbolMap2.get(tw.getId());

            if (symbol != null) {
                renderID = getPoiIconImageId(tw);

                if (renderID != symbol.getIconImage()) {
                    symbol.setIconImage(renderID);
                    symbolManager2.update(symbol);
                }
            }
        }
    }

    /**
     * Index of the tour being approached. For example, 3 tours with 2 waypoints remaining gives 0,
     * and 3 remaining gives -1, which UnlockNextTour rejects. No progress also gives -1.
     */
    private int getCurrentPoiIndex(RouteProgress rp){
        if (rp == null) return -1;
        return tourWrappers.size()  - rp.remainingWaypoints() -1;
    }

    /**
     * Unlocks one tour and returns whether any unlock state changed. Media tours are refused while
     * an earlier media tour is still locked. Automatic unlocks of non-WAYPOINT tours also notify
     * the activity and log analytics; manual ones return right after the unlock.
     */
    private boolean UnlockNextTour(boolean manualOperation, boolean refreshIndexesLock) {

        int poiIdx = getCurrentPoiIndex(lastRouteProgress);

        // the next tour is the first one not unlocked yet
        if (manualOperation || refreshIndexesLock) {
            poiIdx = 0;
            for (TourWrapper tw : tourWrappers) {
                if (tw.isUnlocked()) poiIdx++;
                else break;
            }
        }

        Log.d("NAV", "UnlockNextTour() idx=" + poiIdx);

        if (poiIdx < 0 || poiIdx >= tourWrappers.size())
            return false;

        TourWrapper tw = tourWrappers.get(poiIdx);
        Log.d("NAV", "UnlockNextTour() tour=" + tw.getName());

        // A route made of the start tour alone announces the start message, even when map audio is
        // muted.
        if (tw.isStartPOI() && tourWrappers.size() == 1) {
            String voiceMsg = getContext().getResources().getString(R.string.start_voice);
            if (((MapAndPlayerActivity) getActivity()).playerFragment.audioServiceBinder.IsAmbientAudioActive()) {
                ((MapAndPlayerActivity) getActivity()).playerFragment.audioServiceBinder
                        .AmbientAudioFadeOnSpeech(voiceMsg);
            }
            ReadMessageWithVoice(voiceMsg);
        }

        boolean changed = false;

        if (!tw.isUnlocked()) {
            String tourName = tw.getName();

            if (IsonzoXRApplication.isDemoUnlock) {
                Toast.makeText(getContext(), "Unlocked POI: " + tourName, Toast.LENGTH_SHORT).show();
            }

            if (tw.getPayload() == TourWrapper.TourType.START || tw.getPayload() == TourWrapper.TourType.WAYPOINT) {
                IsonzoXRApplication.getStorageData().unlockTour(tw.getId());
            }
            else {
                int missingPois = 0;
                List<TourWrapper> unlockThisToo = new ArrayList<TourWrapper>();

                // Collects locked tours before this one. Example: a locked WAYPOINT and AR before
                // it give missingPois 1 and nothing is unlocked; a locked WAYPOINT and START are
                // unlocked along with it.
                for(int j=0; j<poiIdx; j++) {
                    if (tourWrappers.get(j).isUnlocked() == false){
                        unlockThisToo.add(tourWrappers.get(j));

                        switch (tourWrappers.get(j).getPayload())
                        {
                            case WAYPOINT:
                            case START:
                                // ignorable
                                break;
                            default:
                                missingPois++;
                                break;
                        }
                    }
                }

                if (missingPois > 0) {
                    return false;
                }
                else if (unlockThisToo.size() > 0) {
                    for (TourWrapper tourX : unlockThisToo) {
                        if (tourX.isUnlocked() == false) IsonzoXRApplication.getStorageData().unlockTour(tourX.getId());
                    }
                }

                IsonzoXRApplication.getStorageData().unlockTour(tw.getId());

                // Only automatic unlocks of video tours announce, and only when a speech player
                // exists. A type message is spoken unless beeps are enabled, in which case a
                // rate-limited beep plays instead.
                if (tw.isVideoPOI() && manualOperation == false && speechPlayer != null) {
                    if (_speechBeepsEnabled) {
                        Beeper();
                    }
                    else {
                        // string with new video 360 found
                        String voiceMsg = null;

                        switch (tw.getPayload()) {
                            case VR:
                                voiceMsg = getContext().getResources().getString(R.string.audio_message_new_poi_VR);
                                break;
                            case AR:
                                voiceMsg = getContext().getResources().getString(R.string.audio_message_new_poi_AR);
                                break;
                            case PV:
                                voiceMsg = getContext().getResources().getString(R.string.audio_message_new_poi_PV);
                                break;
                        }

                        if (voiceMsg != null && voiceMsg.isEmpty() == false) {
                            if (((MapAndPlayerActivity) getActivity()).playerFragment.audioServiceBinder.IsAmbientAudioActive()) {
                                ((MapAndPlayerActivity) getActivity()).playerFragment.audioServiceBinder
                                        .AmbientAudioFadeOnSpeech(voiceMsg);
                            }
                            // false bypasses the map mute, so this message plays even with map
                            // audio off.
                            ReadMessageWithVoice(voiceMsg, false);
                        }
                    }
                }

                if (tw.isMediaPOI()){
                    ((MapAndPlayerActivity)getActivity()).ShowPlayer();
                }

                // Manual unlocks are also reported to the player page as a JavaScript event
                // carrying the quoted tour id.
                if (manualOperation)
                    ((MapAndPlayerActivity) getActivity()).playerFragment.emitJavascriptEvent("tour_unlocked_event", "\"" + tw.getId() + "\"");

                // check autoplay property
                if (tw != null &&
                        tw.getAudioOnReached() != null &&
                        tw.getAudioOnReached().length() > 0) {

                    String voiceMsg = tw.getAudioOnReached();

                    if (((MapAndPlayerActivity) getActivity()).playerFragment.audioServiceBinder.IsAmbientAudioActive()) {
                        ((MapAndPlayerActivity) getActivity()).playerFragment.audioServiceBinder
                                .AmbientAudioFadeOnSpeech(voiceMsg);
                    }

                    ReadMessageWithVoice(voiceMsg, false);
                }
            }

            // Fills any gaps behind the newest unlock, then refreshes icons; icon failures are
            // ignored.
            NormalizeUnlocks();

            try {
                UpdatePoiIcons();
            } catch (Exception ex) {
            }

            changed = true;
        }

        if(manualOperation) return changed;

        if (changed && tw.getPayload() != TourWrapper.TourType.WAYPOINT) {
            ((MapAndPlayerActivity)getActivity()).onWaypointReachedEvent(lastKnownLocation, lastRouteProgress, tw.getId());

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Poi-Unlocked");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("%s/%s", selectedPath.getName(), tw.getName()));
            ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            Bundle bundlex = new Bundle();
            bundlex.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Poi-Unlocked-Path-" + (selectedPath.getIndex() + 1));
            bundlex.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("%s/%s", selectedPath.getName(), tw.getName()));
            ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundlex);

            // Path-start events fire only when the unlocked tour is the second entry of the visit
            // list.
            if (allPathTourWrappersToVisit.indexOf(tw) == 1) {
                Bundle bundle1 = new Bundle();
                bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Path-Started");
                ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);
                Bundle bundlew = new Bundle();
                bundlew.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Path-Started-" + (selectedPath.getIndex() + 1));
                ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundlew);
            }
        }

        return changed;
    }

    /**
     * Unlocks every locked tour before the last unlocked one, so unlocks form a prefix. [locked,
     * unlocked, locked, unlocked] unlocks entries 0 and 2. Nothing changes when no tour, or only
     * the first, is unlocked.
     */
    public void NormalizeUnlocks(){
        if (allPathTourWrappersToVisit == null || allPathTourWrappersToVisit.isEmpty()) return;

        int lastUnlockedIndex = -1;
        for (int i=0; i<allPathTourWrappersToVisit.size(); i++){
            if (allPathTourWrappersToVisit.get(i).isUnlocked()) lastUnlockedIndex = i;
        }

        if (lastUnlockedIndex <=0) return;

        for (int i=0; i<lastUnlockedIndex; i++){
            TourWrapper tw = allPathTourWrappersToVisit.get(i);
            if (tw == null) continue;

            if (tw.isUnlocked() == false) {
                IsonzoXRApplication.getStorageData().unlockTour(tw.getId());
            }
        }
    }

    /**
     * Builds and starts a walking route from the current fix to the next tour. immediateStop stops
     * the current navigation first. force skips both the already-there shortcut and the activity's
     * start index. disablePoiStartStuff skips only the start index. fullyCalculatedLocation
     * becomes the origin only in demo autoplay.
     */
    public void CreateRouteMultiWaypoints(boolean immediateStop, boolean force, boolean disablePoiStartStuff, Location fullyCalculatedLocation) {
        if (immediateStop) stopNavigation();

        Location lastGPSLocation = ((IsonzoXRApplication) getActivity().getApplication()).locationManager.getLastKnownLocation();

        if (lastGPSLocation == null) {
            lastGPSLocation = new Location("");
            lastGPSLocation.setLatitude(userStartLatitude);
            lastGPSLocation.setLongitude(userStartLongitude);
        }

        // Unlocks are made contiguous before the scan, and arrival detection is reset for the new
        // route.
        NormalizeUnlocks();
        lastDistToComplete = Double.MAX_VALUE;
        nullProgressCounter = 0;
        List<TourWrapper> wp = new ArrayList<TourWrapper>(allPathTourWrappersToVisit);

        TourWrapper tw = null;
        TourWrapper lastV = null;
        // tw becomes the first locked media or start tour, and lastV the last unlocked one.
        for (TourWrapper t : wp) {
            boolean isAllowed = t.isMediaPOI() || t.getPayload() == TourWrapper.TourType.START;
            if (t.isUnlocked() && isAllowed) lastV = t;

            if (tw == null) {
                if (t.isUnlocked() == false && isAllowed) {
                    tw = t;
                }
            }
        }

        int poiStart = -1;

        if (tw != null) {
            poiStart = wp.indexOf(tw);

            double distZ = lastGPSLocation.distanceTo(tw.getLocation());
            double distV = lastV != null? lastGPSLocation.distanceTo(lastV.getLocation()) : -1;

            // Example: the next locked tour is 80 m away at index 4 and the last unlocked tour is
            // 20 m away at index 1. poiStart becomes min(2, 4) = 2.
            if (lastGPSLocation.distanceTo(tw.getLocation()) < POI_LOCATION_TOLERANCE_COARSE) {
                // already close to the next poi
            } else {
                // if current location is on top/next an unlocked poi,
                // shift the route to start from the next tour waypoint
                if (poiStart > 0 &&
                        distV >= 0 && distV < POI_LOCATION_TOLERANCE_FINE) {
                    poiStart = Math.min(wp.indexOf(lastV) + 1, poiStart);
                }
            }
        }
        else if (!duplicateStartPointAtEnd) {
            tw = wp.get(0);
            if (wp.size() >= 2) {
                TourWrapper last = wp.get(wp.size() - 1);
            }
            poiStart = wp.size();
        }
        else {
            poiStart = 0;
        }

        // safe override for the route loaded in real time, poiStartIndex could be set after the creation of the route
        if (disablePoiStartStuff == false) {
            // The activity's start index wins only when it is in range and the route is not
            // forced.
            int poiStartIndex = ((MapAndPlayerActivity) getActivity()).poiStartIndex;
            if (poiStartIndex >= 0 && poiStartIndex < wp.size() && force == false) {
                poiStart = poiStartIndex;
            }
        }

        tourWrappers = new ArrayList<TourWrapper>();
        List<Integer> routingIndexes = new ArrayList<Integer>();
        List<String> routingNames = new ArrayList<String>();

        List<Point> routingPoints = new ArrayList<Point>();

        Locale testLocale = getResources().getConfiguration().getLocales().get(0);

        boolean simulateRoute = IsonzoXRApplication.isDemoAutoplay;

        // Walking profile, metric units and the device locale. The route actually navigated comes
        // from OfflineUtils, built from routingPoints, which collects the same origin, waypoints
        // and destination in the same order.
        NavigationRoute.Builder builder = NavigationRoute.builder(getActivity()).accessToken(Mapbox.getAccessToken()).profile(DirectionsCriteria.PROFILE_WALKING);

        NavigationRoute.Builder builderX = builder
                .continueStraight(false)
                .alternatives(false)
                .annotations("distance,duration")
                .language(testLocale)
                // use metric or imperial
                .voiceUnits(DirectionsCriteria.METRIC)
                .enableRefresh(false);

        // insert the waypoints before the destination, remember the last tour already passed
        TourWrapper tourX = null;
        // Before poiStart, locked WAYPOINT tours become intermediate stops; tourX remembers the
        // last tour that is not one.
        for (int i = 0; i < poiStart; i++) {
            TourWrapper tw2 = wp.get(i);
            if (tw2.isUnlocked() == false && tw2.getPayload() == TourWrapper.TourType.WAYPOINT){
                Log.e("Navigation","Add WAYPOINT for " + tw2.getLocation().getLongitude() + ", " + tw2.getLocation().getLatitude());
                builderX.addWaypoint(Point.fromLngLat(tw2.getLocation().getLongitude(), tw2.getLocation().getLatitude()));
                tourWrappers.add(tw2);
                routingPoints.add(Point.fromLngLat(tw2.getLocation().getLongitude(), tw2.getLocation().getLatitude()));
                routingNames.add(tw2.getName());
            } else {
                tourX = tw2;
            }
        }

        TourWrapper firstToVisit = tw;
        // The modulo maps a poiStart equal to the list size back to the first tour.
        tw = wp.get(poiStart % wp.size());

        // Within 100 m of the destination on a non-forced build, the destination is unlocked and
        // reported, and the route is rebuilt. The recursive call passes force=true, so it cannot
        // take this branch again.
        if (force == false && (lastGPSLocation == null || !(lastGPSLocation.distanceTo(tw.getLocation()) >= 100))) {
            // already at the destination: unlock it and route to the next one
            IsonzoXRApplication.getStorageData().unlockTour(tw.getId());
            ((MapAndPlayerActivity)getActivity()).onWaypointReachedEvent(lastGPSLocation, lastRouteProgress, tw.getId());
            CreateRouteMultiWaypoints(true, true, true, null);
            return;
        }

        // Autoplay origin: the fixed demo start for path index 2. For other paths the last fix is
        // used, unless the first locked tour is over 1000 m away; then the last passed tour is
        // used, or a point a small longitude step west of the destination.
        if (simulateRoute) {
            if (fullyCalculatedLocation == null) {
                if (selectedPath.getIndex() == 2) {
                    Log.e("Navigation","Navigating FROM " + selectedPath.getDemoStartLocation().getLongitude() + ", " + selectedPath.getDemoStartLocation().getLatitude());
                    builderX.origin(Point.fromLngLat(selectedPath.getDemoStartLocation().getLongitude(), selectedPath.getDemoStartLocation().getLatitude()));
                    routingPoints.add(0, Point.fromLngLat(selectedPath.getDemoStartLocation().getLongitude(), selectedPath.getDemoStartLocation().getLatitude()));
                } else {
                    if (firstToVisit.getLocation().distanceTo(lastGPSLocation) > 1000) {
                        lastGPSLocation = new Location("");
                        if (tourX != null) {
                            lastGPSLocation.setLatitude(tourX.getLocation().getLatitude());
                            lastGPSLocation.setLongitude(tourX.getLocation().getLongitude());
                        } else {
                            lastGPSLocation.setLatitude(tw.getLocation().getLatitude());
                            lastGPSLocation.setLongitude(tw.getLocation().getLongitude() - 0.0005);
                        }
                    }

                    Log.e("Navigation", "Navigating FROM " + lastGPSLocation.getLongitude() + ", " + lastGPSLocation.getLatitude());
                    builderX.origin(Point.fromLngLat(lastGPSLocation.getLongitude(), lastGPSLocation.getLatitude()));
                    routingPoints.add(0, Point.fromLngLat(lastGPSLocation.getLongitude(), lastGPSLocation.getLatitude()));
                }
            } else {
                Log.e("Navigation","Navigating FROM " + fullyCalculatedLocation.getLongitude() + ", " + fullyCalculatedLocation.getLatitude());
                builderX.origin(Point.fromLngLat(fullyCalculatedLocation.getLongitude(), fullyCalculatedLocation.getLatitude()));
                routingPoints.add(0, Point.fromLngLat(fullyCalculatedLocation.getLongitude(), fullyCalculatedLocation.getLatitude()));
            }
        }
        else {
            Log.e("Navigation","Navigating FROM " + lastGPSLocation.getLongitude() + ", " + lastGPSLocation.getLatitude());
            builderX.origin(Point.fromLngLat(lastGPSLocation.getLongitude(), lastGPSLocation.getLatitude()));
            routingPoints.add(0, Point.fromLngLat(lastGPSLocation.getLongitude(), lastGPSLocation.getLatitude()));
        }

        routingNames.add("location");
        routingIndexes.add(routingNames.size() -1);

        // Set the destination of the navigation route
        builder = builderX
                .destination(Point.fromLngLat(tw.getLocation().getLongitude(), tw.getLocation().getLatitude()));
        Log.e("Navigation","Navigating TO tour named " + tw.getName() + " at " + tw.getLocation().getLongitude() + ", " + tw.getLocation().getLatitude());

        routingPoints.add(Point.fromLngLat(tw.getLocation().getLongitude(), tw.getLocation().getLatitude()));

        tourWrappers.add(tw);

        // Remembered for arrival checks in onProgressChange and for navigationIsCompleted.
        currentDestinationPoi = tw;

        routingNames.add(tw.getName());

        if (tw.getPayload() != TourWrapper.TourType.WAYPOINT)
            routingIndexes.add(routingNames.size() -1);

        Integer[] routingIndexesArr = new Integer[routingIndexes.size()];
        routingIndexesArr = routingIndexes.toArray(routingIndexesArr);

        // Distance from poiStart to the end of the full path. The activity adds it to route
        // progress to show progress over the whole path. An index beyond the list gives 0. On a
        // loop's way back (every tour reached) the destination is the repeated start at the end,
        // whose entry is 0.
        double remainingDistanceOffset = 0;
        int offsetIndex = firstToVisit == null && poiStart == 0 ? wp.size() : poiStart;

        // Example: with [600, 500, 300, 0, 0] and poiStart 2 the offset is 300; index 5 or more
        // gives 0.
        if(offsetIndex < waypointRemainingDistance.size()) remainingDistanceOffset = waypointRemainingDistance.get(offsetIndex);

        ((MapAndPlayerActivity)getActivity()).remainingDistanceOffset = remainingDistanceOffset;

        // The second argument is true except in demo autoplay.
        OfflineRouteResponse resp = OfflineUtils.buildRouteForMapBox(routingPoints, !IsonzoXRApplication.isDemoAutoplay);
        directionsWaypoints = resp.waypoints;
        currentRoute = resp.route;

        // Clears per-route progress so the first onProgressChange of this route sees
        // remainingWaypoints -1 and unlocks from scratch.
        lastRouteProgressLegStepHash = null;
        remainingWaypoints = -1;
        lastRouteProgress = null;
        lastRouteProgressUpdated = 0;
        lastRouteProgressDistance = 0;
        lastRouteProgressDistanceDelta = 0;
        lastRouteProgressState = RouteProgressState.ROUTE_INITIALIZED;
        lastRouteProgressPoi = null;

        directionsLL.setVisibility(View.VISIBLE);

        // Expected: one routed waypoint per tour plus the origin; a mismatch is only logged.
        if (directionsWaypoints.size() != tourWrappers.size() + 1) {
            Log.w("Constraints", "Warning: directionsWaypoints and tourWrappers size mismatch");
        }

        NavigationViewOptions options = setupOptions(currentRoute);
        // Set before starting, so a later stopNavigation reaches the view.
        navigationInitialized = true;
        navigationView.startNavigation(options);

        // hide the volume icon, forcing slient mode
        navigationView.findViewById(R.id.soundLayout).setVisibility(View.GONE);

        // hide progress bar if the map load
        getActivity().findViewById(R.id.progress).setVisibility(View.GONE);

        // In simulation, the replay engine is tuned through the library's delay and speed setters.
        LocationEngine eng =  navigationView.retrieveMapboxNavigation().getLocationEngine();
        if (eng != null && eng instanceof ReplayRouteLocationEngine) {
            ReplayRouteLocationEngine repEng = (ReplayRouteLocationEngine)eng;
            repEng.updateDelay(1);
            repEng.updateSpeed(25);
        }
    }

    /**
     * Routes over the whole path only so DrawRoute can draw it and fill the remaining distances.
     * The first tour is listed twice at the start, and a looping path repeats it at the end. [A,
     * B, C] looping gives [A, A, B, C, A]; [A, B, End] gives [A, A, B, End]. An empty list throws
     * at wp.get(0).
     */
    public void CreateRouteMultiWaypointsForPathDrawing(boolean immediateStop, boolean force, boolean disablePoiStartStuff) {
        if (immediateStop) stopNavigation();

        Location lastGPSLocation = ((IsonzoXRApplication) getActivity().getApplication()).locationManager.getLastKnownLocation();

        if (lastGPSLocation == null) {
            lastGPSLocation = new Location("");
            lastGPSLocation.setLatitude(userStartLatitude);
            lastGPSLocation.setLongitude(userStartLongitude);
        }

        NormalizeUnlocks();

        // Cleared here; DrawRoute refills it once the style callback runs.
        waypointRemainingDistance.clear();

        List<TourWrapper> wp = new ArrayList<TourWrapper>();
        for (TourWrapper tw : allPathTourWrappersToVisit)
            wp.add(tw);

        tourWrappers = new ArrayList<TourWrapper>();
        TourWrapper twF = wp.get(0);
        TourWrapper twL = wp.get(wp.size() - 1);

        duplicateStartPointAtEnd = !twL.isStartPOI() && !twL.getName().equalsIgnoreCase("End");
        tourWrappers.add(twF);

        int sequenceSize = duplicateStartPointAtEnd? wp.size() : wp.size() - 1;
        for (int j=0; j<= sequenceSize; j++) {
            tourWrappers.add(wp.get(j % wp.size()));
        }

        List<Point> routingPoints = new ArrayList<Point>();
        for (TourWrapper tw : tourWrappers) {
            routingPoints.add(Point.fromLngLat(tw.getLocation().getLongitude(), tw.getLocation().getLatitude()));
        }

        OfflineRouteResponse resp = OfflineUtils.buildRouteForMapBox(routingPoints, false);
        directionsWaypoints = resp.waypoints;
        DirectionsRoute route = resp.route;

        // Drawing happens through the style callback and only while navigation has run at most
        // once.
        if (navigationRunningCounter <= 1) {
            mapboxMap.getStyle(style -> {
                try {
                    DrawRoute(style, route);
                } catch (Exception ex) {
                    Log.e("getStyle", ex.getMessage());
                }
            });
        }
    }

    /**
     * Registers this fragment for every navigation callback. Milestones are on, legs advance
     * automatically on multi-leg routes, and faster-route checks and refresh are off. Off-route
     * distance is 30 m, or 25 m within 30 m of an intersection. Route simulation is on in demo
     * autoplay.
     */
    private NavigationViewOptions setupOptions(DirectionsRoute route) {
        NavigationViewOptions.Builder optionsBuilder = NavigationViewOptions.builder();
        optionsBuilder.directionsRoute(route);

        // set the navigation callbacks
        optionsBuilder.navigationListener(this);
        optionsBuilder.progressChangeListener(this);
        optionsBuilder.routeListener(this);
        optionsBuilder.milestoneEventListener(this);
        optionsBuilder.speechAnnouncementListener(this);
        optionsBuilder.bannerInstructionsListener(this);
        optionsBuilder.instructionListListener(this);

        MapboxNavigationOptions.Builder MNO = MapboxNavigationOptions.builder();
        MNO.defaultMilestonesEnabled(true);
        MNO.enableAutoIncrementLegIndex(true);

        MNO.enableFasterRouteDetection(false);
        MNO.enableRefreshRoute(false);
        MNO.isDebugLoggingEnabled(false);

        MNO.offRouteThreshold(30);
        MNO.offRouteThresholdWhenNearIntersection(25);
        MNO.intersectionRadiusForOffRouteDetection(30);

        optionsBuilder.navigationOptions(MNO.build());

        // set the speech player
        if (speechPlayer != null)
            optionsBuilder.speechPlayer(speechPlayer);

        // simulate route while debugging
        if (IsonzoXRApplication.isDemoAutoplay)
            optionsBuilder.shouldSimulateRoute(true);

        return optionsBuilder.build();
    }

    public void OnSpeechMutedState(boolean state, boolean beeps) {
        // muting and beeps stay disabled whatever the requested state
        this._speechMutedState = false;
        this._speechBeepsEnabled = false;
    }

    /**
     * Builds the speech player: locale language, a 10 MiB OkHttp cache for voice instructions, and
     * a player whose off-route announcement is empty. Any failure leaves speechPlayer null, and
     * the voice paths then skip.
     */
    private void SpeechSetup() {
        try {
            String language = getResources().getConfiguration().getLocales().get(0).getLanguage();

            Cache cache = new Cache(new File(getContext().getApplicationContext().getCacheDir(), "component-navigation-instruction-cache"), 10 * 1024 * 1024);
            final VoiceInstructionLoader loader = new VoiceInstructionLoader(getContext().getApplicationContext(),
                    Mapbox.getAccessToken(), cache);

            SpeechPlayerProvider speechPlayerProvider = new SpeechPlayerProvider(getContext(), language, true, loader);

            this.speechPlayer = new NavigationSpeechPlayer(speechPlayerProvider) {
                @Override
                public void onOffRoute() {
                    // off-route announcements are not played
                }
            };
        }
        catch (Exception ex) {

        }

        // stop first beep with interval
        lastBeepPlayedTime = new Date().getTime() + beepClearance;
    }

    /**
     * Respects the map mute setting.
     */
    public void ReadMessageWithVoice(String message) {
        ReadMessageWithVoice(message, true);
    }

    /**
     * Speaks a message through the navigation speech player. Null, blank or no player means
     * nothing plays, and so does a muted map when overrideMuteSetting is true. The text goes in
     * SSML with a dynamic range effect and a 0.90 speaking rate, and CDATA keeps markup characters
     * in the message literal.
     */
    public void ReadMessageWithVoice(String message, boolean overrideMuteSetting) {
        try {
            if (
                    speechPlayer == null ||
                    message == null ||
                    message.trim().length() == 0) return;

            if (isMapMuted && overrideMuteSetting) return;

            SpeechAnnouncement.Builder builder = SpeechAnnouncement.builder();
            builder.announcement(message);

            String language = getResources().getConfiguration().getLocales().get(0).getLanguage();

            switch (language) {
                case "italian":
                case "italiano":
                case "it":
                    break;
                default:
                    break;
            }

            String ssmlMessage = "<speak><amazon:effect name=\"drc\"><prosody rate=\"0.90\"><![CDATA[%s]]></prosody></amazon:effect></speak>";
            ssmlMessage = String.format(ssmlMessage, message);
            builder.ssmlAnnouncement(ssmlMessage);

            speechPlayer.play(builder.build());
        } catch (Exception ex){ }
    }

    /**
     * Rate-limited short DTMF tone, 75 ms at volume 50 on the music stream; calls within
     * beepClearance of the last beep return silently.
     */
    private void Beeper(){
        // per evitare di player il beep più volte se cambio istruzione durante la voice
        Date date = new Date();
        if (date.getTime() - lastBeepPlayedTime < beepClearance) return;

        lastBeepPlayedTime = date.getTime();
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
        toneGen.startTone(ToneGenerator.TONE_DTMF_0, 75);
    }

    /**
     * Longer and louder tone, 750 ms at volume 75. It also resets the beep timer, so a Beeper call
     * within 3500 ms stays silent.
     */
    private void BeeperOffRoute(){
        lastBeepPlayedTime = new Date().getTime();
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 75);
        toneGen.startTone(ToneGenerator.TONE_DTMF_0, 750);
    }

    /**
     * Rewrites voice text for Italian and English, leaving other languages as given apart from
     * trimming. forSpeech picks the arrival rule: for speech, the arrival phrase after a tag
     * collapses to ">"; otherwise arrival lines and short distance lines are deleted. Italian also
     * expands bare turn phrases and swaps leftover English words.
     */
    private String instructionVoiceNormalize(String instructionText, boolean forSpeech) {
        String result = instructionText;
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();

        if (language == "it") {
            Matcher matcher1 = voiceRxIT_del01.matcher(instructionText);
            Matcher matcher2 = voiceRxIT_match01.matcher(matcher1.replaceAll(""));
            String text = matcher2.replaceAll(" tua destinazione");

            if (forSpeech) {
                Matcher matcher3 = voiceRxIT_del04s.matcher(text);
                text = matcher3.replaceAll(">");
            } else {
                Matcher matcher3 = voiceRxIT_del04.matcher(text);
                Matcher matcher4 = voiceRxIT_del05.matcher(matcher3.replaceAll(""));
                // Example: "Tra 200 metri svolta leggermente a destra" loses " leggermente" first.
                // The whole line then matches and is deleted, leaving an empty string that
                // voiceSubstitutions turns into no announcement.
                Matcher matcher5 = voiceRxIT_del06.matcher(matcher4.replaceAll(""));
                Matcher matcher6 = voiceRxIT_del07.matcher(matcher5.replaceAll(""));
                text = matcher6.replaceAll("");
            }

            Matcher matcher7 = voiceRxIT_match02.matcher(text);
            Matcher matcher8 = voiceRxIT_match03.matcher(matcher7.replaceAll("una curva a destra"));
            Matcher matcher9 = voiceRxIT_match04.matcher(matcher8.replaceAll("una curva a sinistra"));
            Matcher matcherA = voiceRxIT_match05.matcher(matcher9.replaceAll("Continua verso "));
            Matcher matcherB = voiceRxIT_match06.matcher(matcherA.replaceAll(" in "));

            result = matcherB.replaceAll(" per ");
        } else if (language == "en") {
            Matcher matcher1 = voiceRxEN_match01.matcher(instructionText);
            String text = matcher1.replaceAll(" your destination");

            if (forSpeech) {
                result = voiceRxEN_del01s.matcher(text).replaceAll(">");
            } else {
                result = voiceRxEN_del01.matcher(text).replaceAll("");
            }

            if (!forSpeech) {
                Log.d("VOICE", String.format("VOICE: %s --> %s", instructionText, result));
            }
        }

        return result.trim();
    }

    /**
     * Banner text rules: Italian drops " leggermente" and a line-final "Arriverai", and replaces
     * the arrival phrase with "Hai raggiunto la tappa". English deletes both arrival phrases. The
     * result is trimmed.
     */
    private String instructionTextNormalize(String instructionText){
        String result = instructionText;
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();

        if (language == "it") {
            // remove "leggermente" from instruction texts
            Matcher matcher1 = voiceRxIT_del01.matcher(instructionText);
            Matcher matcher2 = instrRxIT_del01.matcher(matcher1.replaceAll(""));
            Matcher matcher3 = instrRxIT_match01.matcher(matcher2.replaceAll(""));

            result = matcher3.replaceAll("Hai raggiunto la tappa");
        }
        else if (language == "en") {
            Matcher matcher1 = instrRxEN_del01.matcher(instructionText);
            Matcher matcher2 = instrRxEN_match01.matcher(matcher1.replaceAll(""));
            result = matcher2.replaceAll("");
        }

        return result.trim();
    }

    /**
     * Only the plain text is normalized and the original SSML is discarded. New SSML is built from
     * the result at a 1.08 rate. An empty result returns null, which willVoice passes on to drop
     * the announcement.
     */
    private SpeechAnnouncement voiceSubstitutions(SpeechAnnouncement announcement){
        if (announcement == null) return null;

        String originalVoice = announcement.announcement();
        String originalSSML = announcement.ssmlAnnouncement();
        String finalVoice = instructionVoiceNormalize(originalVoice, false);

        if (finalVoice.length() == 0) {
            // cancel voice output
            return null;
        }

        String ssmlMessage = "<speak><amazon:effect name=\"drc\"><prosody rate=\"1.08\"><![CDATA[%s]]></prosody></amazon:effect></speak>";
        String finalSSML = String.format(ssmlMessage, finalVoice);
        return SpeechAnnouncement.builder().announcement(finalVoice).ssmlAnnouncement(finalSSML).build();
    }

    @Override
    public void onCancelNavigation() {
    }

    @Override
    public void onNavigationFinished() {
    }
}
