/*
 * Exercises walking navigation end to end. openNavigation goes through the home screen's bridge,
 * download, start button and headphones dialog, then builds MapAndPlayerActivity from the intent
 * it started for a result; openPlayer can rebuild it from the same intent. walkTo feeds fixes
 * every 10 m along a route built by OfflineUtils and records the remaining distance shown after
 * each, while routeStops, spoken and ambientDuckedFor read the navigation fragment's last route
 * progress, the speech player's log and the audio fader. Storage data is read and changed through
 * IsonzoXRApplication between steps to set up visited tours and to check what was unlocked.
 */
package it.ikon.isonzoxr.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.ui.v5.instruction.maneuver.ManeuverView;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;
import com.mapbox.turf.TurfMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.AudioTourWrapper;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.offlinemaps.OfflineUtils;
import it.ikon.isonzoxr.ui.HomeActivity;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.utils.AudioServiceBinder;
import support.AndroidHost;
import world.juicy.virtours.sync.utils.FileUtils;

/**
 * Walking navigation on the sample paths: MapAndPlayerActivity opened in navigation mode as the
 * home screen opens it, with GPS fixes fed to the device along the app's own offline routes.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Path ids handed to showDownloadView; the tests then use tour ids of these two paths.
     */
    private static final int SASAKI = 1, ISONZO = 2;
    private HomeActivity home;
    private Intent navigationIntent;
    private ActivityController<MapAndPlayerActivity> controller;
    private MapAndPlayerActivity player;
    private MapBoxNavigationViewFragment navigation;

    /** Path selected and downloaded on the home page, a fix at (lat, lon), start → headphones dialog → its button. */
    private void openNavigation(int path, double lat, double lon, String... visited) throws Exception {
        home = AndroidHost.startHome();
        // Background location is granted before start so navigation can begin without a permission
        // prompt.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        WebView homePage = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        Object page = shadowOf(homePage).getJavascriptInterface("AndroidInterface");
        Method showDownloadView = page.getClass().getDeclaredMethod("showDownloadView", int.class);
        showDownloadView.setAccessible(true);
        showDownloadView.invoke(page, path);
        ShadowLooper.idleMainLooper();
        // Started services are run after the download view opens and again after the download
        // button, so the path's files are in place before start.
        AndroidHost.runStartedServices();
        home.findViewById(R.id.download_button).performClick();
        AndroidHost.runStartedServices();
        // Durations are registered before the player exists so its media players and metadata
        // lookups find them.
        registerAudioDurations();
        // Visited tours are unlocked before start, so the app plans the route from the first tour
        // still locked.
        for (String tour : visited) IsonzoXRApplication.getStorageData().unlockTour(tour);
        // The fix must exist before start, since the route and the start POI check use it.
        AndroidHost.feedLocation(lat, lon);
        home.findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        // The activity is started for a result, which reachingTheLastPoiCompletesThePath reads
        // after completion.
        navigationIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(navigationIntent.getBooleanExtra(MapAndPlayerActivity.PARAMETER_IS_NAVIGATION, false));
        openPlayer();
    }

    private void openPlayer() {
        // Building from the same intent again after the previous controller is destroyed reopens
        // navigation from scratch with the current storage and fix.
        controller = Robolectric.buildActivity(MapAndPlayerActivity.class, navigationIntent).setup();
        player = controller.get();
        navigation = (MapBoxNavigationViewFragment) player.mapFragment;
        ShadowLooper.idleMainLooper();
    }

    /**
     * A device decodes the sample WAVs (one second each). The START tours' looping ambient track
     * gets an hour: a looping ShadowMediaPlayer doubles its pending completion events each loop.
     */
    private void registerAudioDurations() throws Exception {
        String base = FileUtils.getBaseDirectoryPath(home);
        for (Path path : ((IsonzoXRApplication) home.getApplication()).paths) {
            for (TourWrapper tour : path.getTours()) {
                if (!(tour instanceof AudioTourWrapper)) continue;
                // 3_600_000 ms is one hour for START tours; every other audio tour lasts 1000 ms.
                int ms = tour.isStartPOI() ? 3_600_000 : 1000;
                // The path is spelled exactly as built here, double slash included, since the
                // shadows look up registered data by the same string or data source.
                String file = base + "/group_0/tours/" + tour.getId() + "//" + ((AudioTourWrapper) tour).getAudioId();
                ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(ms, 0));
                // The same info is also registered under a data source made from the parsed Uri,
                // so a lookup by either form finds it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(home, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(ms, 0));
            }
        }
    }

    /**
     * Walks from the last fix to (lat, lon) along the app's walking route, a fix every 10 m, and
     * returns the path's remaining distance shown after each fix, in km.
     */
    private List<Double> walkTo(double lat, double lon) {
        List<Double> remaining = new ArrayList<>();
        // The walk starts from the application's last known location, so each call continues from
        // wherever the previous fix left the user.
        Location last = ((IsonzoXRApplication) player.getApplication()).locationManager.getLastKnownLocation();
        // The route geometry is an encoded polyline at precision 6, decoded back to points before
        // measuring.
        List<Point> line = PolylineUtils.decode(OfflineUtils.buildRouteForMapBox(Arrays.asList(
                Point.fromLngLat(last.getLongitude(), last.getLatitude()), Point.fromLngLat(lon, lat)), false).route.geometry(), 6);
        double length = TurfMeasurement.length(line, "meters");
        // Fixes fall every 10 m and the last is clamped to the end: for a 95 m route, along runs
        // 10…90 then 100, clamped to 95, giving ten fixes.
        for (double along = 10; along < length + 10; along += 10) {
            Point point = TurfMeasurement.along(line, Math.min(along, length), "meters");
            AndroidHost.feedLocation(point.latitude(), point.longitude());
            // The shown figure is parsed after stripping " km", so "2.38 km" becomes 2.38.
            remaining.add(Double.parseDouble(text(R.id.trackProgressValueDistance).replace(" km", "")));
        }
        return remaining;
    }

    private static boolean unlocked(String tour) {
        return IsonzoXRApplication.getStorageData().isTourUnlocked(tour);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private List<Point> routeStops() {
        // The coordinates of the current route's request: the origin first, then each stop still
        // ahead.
        return navigation.lastRouteProgress.directionsRoute().routeOptions().coordinates();
    }

    private static List<String> spoken() {
        List<String> texts = new ArrayList<>();
        // Keeps only the speech player's log lines, dropping a leading "[word] " prefix from each.
        ShadowLog.getLogsForTag("NavigationSpeechPlayer").forEach(item -> texts.add(item.msg.replaceFirst("^\\[\\w+\\] ", "")));
        return texts;
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText() + ": " + ((TextView) dialog.findViewById(R.id.message)).getText();
    }

    /** How long the ambient track is held down by the last speech, in ms (AudioServiceBinder's fader). */
    private long ambientDuckedFor() throws Exception {
        // The fader is a private field read by reflection; its two times are fetched with
        // getField, so they must be public, and their difference is how long the ambient track
        // stays lowered.
        Field field = AudioServiceBinder.class.getDeclaredField("_ambientAudioFaderRunnable");
        field.setAccessible(true);
        Object fader = field.get(player.playerFragment.audioServiceBinder);
        Field in = fader.getClass().getField("ambientFadeInTime"), out = fader.getClass().getField("ambientFadeOutTime");
        in.setAccessible(true);
        out.setAccessible(true);
        return in.getLong(fader) - out.getLong(fader);
    }

    @Test
    public void navigationStartsFromTheUserTowardsTheNextPoi() throws Exception {
        openNavigation(SASAKI, 45.9562, 13.6081);
        // the start POI is reached on the spot; the route leads from the user to the villa
        assertTrue(unlocked("sasaki-start"));
        // A second fix a few metres on makes navigation publish a route progress to inspect.
        AndroidHost.feedLocation(45.9562, 13.6083);
        assertEquals(Arrays.asList(Point.fromLngLat(13.6081, 45.9562), Point.fromLngLat(13.6112, 45.9538)), routeStops());
        // The route from the user to the villa is about 415 m, within 5 m.
        assertEquals(415, navigation.lastRouteProgress.distanceRemaining(), 5);
        assertEquals(View.VISIBLE, player.findViewById(R.id.directionsLL).getVisibility());
        // No banner text shows until the turn's banner is due.
        assertEquals("", text(R.id.navigationViewDirectionsText));

        // the banner of the turn shows once 30% of the first step is walked
        walkTo(45.9562, 13.6093);
        assertEquals("turn right onto Sentiero del Tè", text(R.id.navigationViewDirectionsText));
        ManeuverView arrow = player.findViewById(R.id.directionsArrowView);
        assertEquals("turn", arrow.getManeuverType());
        assertEquals("right", arrow.getManeuverModifier());
        double toTurn = navigation.lastRouteProgress.currentLegProgress().currentStepProgress().distanceRemaining();
        // The shown distance is the step's remainder rounded to 10 m: 46 m gives Math.round(4.6) ×
        // 10 = 50, shown as "50 m".
        assertEquals(Math.round(toTurn / 10) * 10 + " m", text(R.id.navigationViewDirectionsDistance));
        assertEquals(93, navigation.lastRouteProgress.distanceTraveled(), 3);
    }

    @Test
    public void walkingThePathUnlocksThePoisAndPlaysThem() throws Exception {
        openNavigation(SASAKI, 45.9562, 13.6081);
        ViewPager pages = player.findViewById(R.id.viewPager);
        AndroidHost.feedLocation(45.9562, 13.6083);
        // The whole path's remaining distance, not just the leg to the villa.
        assertEquals("2.38 km", text(R.id.trackProgressValueDistance));

        List<Double> remaining = walkTo(45.9538, 13.6112);
        // the villa's narration was played in the player to its end
        assertTrue(unlocked("sasaki-villa"));
        assertEquals(1, pages.getCurrentItem());
        assertTrue(IsonzoXRApplication.getStorageData().isTourCompleted("sasaki-villa"));
        AudioTourWrapper villa = (AudioTourWrapper) ((IsonzoXRApplication) player.getApplication()).getSelectedPath().getTour("sasaki-villa");
        // The player's audio is the villa's file, proving its narration was loaded after the
        // reach.
        assertEquals(Uri.parse(villa.getFilePath()), player.playerFragment.audioServiceBinder.getAudioFileUri());
        assertEquals("1.96 km", text(R.id.trackProgressValueDistance));

        // a waypoint unlocks silently, a VR POI opens its prompt
        player.ShowMap();
        remaining.addAll(walkTo(45.9513, 13.6142));
        // the path's remaining distance counted down all the way, across the reached POIs
        for (int i = 1; i < remaining.size(); i++) assertTrue(remaining.toString(), remaining.get(i) <= remaining.get(i - 1));
        assertTrue(unlocked("sasaki-bivio"));
        assertFalse(unlocked("sasaki-belvedere"));
        assertEquals(0, pages.getCurrentItem());
        walkTo(45.9487, 13.617);
        assertTrue(unlocked("sasaki-belvedere"));
        assertEquals(1, pages.getCurrentItem());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // next: back to the start, the rest of the loop
        AndroidHost.feedLocation(45.9487, 13.617);
        // The route after the belvedere leads on to the start, index 1 being the first stop after
        // the user.
        assertEquals(Point.fromLngLat(13.6081, 45.9562), routeStops().get(1));
    }

    @Test
    public void leavingTheRouteReroutesAndLeavingTheAreaStops() throws Exception {
        // back at the villa already visited: on to the waypoint
        openNavigation(SASAKI, 45.9538, 13.6112, "sasaki-villa");
        AndroidHost.feedLocation(45.9537, 13.6112);
        // With the villa already visited, the next stop is the waypoint.
        assertEquals(Point.fromLngLat(13.6142, 45.9513), routeStops().get(1));
        RouteProgress onRoute = navigation.lastRouteProgress;
        // 20 m aside is still on the route
        AndroidHost.feedLocation(45.9530, 13.6116);
        // A fix about 20 m aside keeps the very same route object, so no reroute happened.
        assertSame(onRoute.directionsRoute(), navigation.lastRouteProgress.directionsRoute());

        // off the route, on the park's cycleway: a new route from here, through the waypoint to the belvedere
        AndroidHost.feedLocation(45.9525, 13.61031);
        AndroidHost.feedLocation(45.9520, 13.61061);
        assertEquals(Arrays.asList(Point.fromLngLat(13.61031, 45.9525), Point.fromLngLat(13.6142, 45.9513),
                Point.fromLngLat(13.617, 45.9487)), routeStops());
        // Two stops remain: the waypoint and the belvedere.
        assertEquals(2, navigation.lastRouteProgress.remainingWaypoints());
        walkTo(45.9513, 13.6142);
        AndroidHost.feedLocation(45.9512, 13.6144);
        // Past the waypoint the progress moves to the second leg, index 1.
        assertEquals(1, navigation.lastRouteProgress.legIndex());
        assertTrue(unlocked("sasaki-bivio"));

        // out of the paths' area: navigation stops with its dialog
        AndroidHost.feedLocation(45.9487, 13.6450);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Attenzione: " + player.getString(R.string.navigation_outofcollio), dialogText(dialog));
        // Once stopped, later fixes leave the route progress object untouched, which assertSame
        // checks.
        RouteProgress last = navigation.lastRouteProgress;
        AndroidHost.feedLocation(45.9512, 13.6144);
        assertSame(last, navigation.lastRouteProgress);
        dialog.findViewById(R.id.positive_button).performClick();
        // The positive button closes the screen.
        assertTrue(player.isFinishing());
    }

    @Test
    public void linearPathJoinedInTheMiddleAsksTheDirection() throws Exception {
        openNavigation(ISONZO, 45.9476, 13.6033);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.direction_choose), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // the back key leaves it up: no route starts until a direction is picked
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // south: the tours behind count as done, the bridge is reached, on to the gravel banks
        dialog.findViewById(R.id.negative_button).performClick();
        ShadowLooper.idleMainLooper();
        AndroidHost.feedLocation(45.9475, 13.6033);
        // Going south counts the ford behind as done and the bridge at the user's spot as reached.
        assertTrue(unlocked("isonzo-guado") && unlocked("isonzo-ponte"));
        assertEquals(Point.fromLngLat(13.6019, 45.9443), routeStops().get(1));
        // reaching it ends the linear path: a dialog that stays, the map page closed; the figure
        // counted down the route and then the banks' way to the path's end
        List<Double> remaining = walkTo(45.9443, 13.6019);
        // The first figure is 0.78 km and the last 0.41 km, the remainder of the path past the
        // banks.
        assertEquals(Arrays.asList(0.78, 0.41), Arrays.asList(remaining.get(0), remaining.get(remaining.size() - 1)));
        assertTrue(unlocked("isonzo-rive"));
        Dialog completed = ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.path_completed) + ": " + player.getString(R.string.path_completed_text), dialogText(completed));
        // The completion dialog cannot be cancelled, and the map button is disabled.
        assertFalse(shadowOf(completed).isCancelable());
        assertFalse(player.findViewById(R.id.mapButton).isEnabled());
        // The activity is destroyed before clearPath so the next openPlayer starts with no
        // progress.
        controller.pause().stop().destroy();

        // north, from the bridge with the progress cleared: back towards the ford, nothing ahead unlocked
        Path isonzo = ((IsonzoXRApplication) home.getApplication()).getSelectedPath();
        IsonzoXRApplication.getStorageData().clearPath(isonzo);
        AndroidHost.feedLocation(45.9476, 13.6033);
        openPlayer();
        // The positive button picks north.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper();
        AndroidHost.feedLocation(45.9477, 13.6034);
        assertEquals(Point.fromLngLat(13.6048, 45.9509), routeStops().get(1));
        assertTrue(unlocked("isonzo-ponte"));
        assertFalse(unlocked("isonzo-guado") || unlocked("isonzo-rive") || unlocked("isonzo-end"));
        // the figure is the way back to the ford alone, none at the ford where the path ends
        remaining = walkTo(45.9509, 13.6048);
        // Going north the figure counts only the way back to the ford, from 0.44 km down to 0.02
        // km.
        assertEquals(Arrays.asList(0.44, 0.02), Arrays.asList(remaining.get(0), remaining.get(remaining.size() - 1)));
        controller.pause().stop().destroy();

        // near one of the last two tours it goes north without asking, here from the gravel banks
        IsonzoXRApplication.getStorageData().clearPath(isonzo);
        AndroidHost.feedLocation(45.9443, 13.6019);
        Dialog before = ShadowDialog.getLatestDialog();
        openPlayer();
        AndroidHost.feedLocation(45.9444, 13.6019);
        // No new dialog was shown, since the latest one is the same object as before the player
        // opened.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(Point.fromLngLat(13.6033, 45.9476), routeStops().get(1));
        assertTrue(unlocked("isonzo-rive"));
        assertFalse(unlocked("isonzo-ponte"));
    }

    @Test
    public void voiceMessagesGoToTheSpeechPlayerWithTheAmbientDucked() throws Exception {
        openNavigation(ISONZO, 45.9541, 13.6062);
        // The ambient track is already running when navigation opens.
        assertTrue(player.playerFragment.audioServiceBinder.IsAmbientAudioActive());
        Path isonzo = ((IsonzoXRApplication) player.getApplication()).getSelectedPath();

        // the navigator's voice is off by default: the turn on the way is dropped, the POI's message is spoken
        walkTo(45.9509, 13.6048);
        assertTrue(unlocked("isonzo-guado"));
        // With the voice off only the ford's message is spoken; the turn on the way is not.
        assertEquals(Arrays.asList(isonzo.getTour("isonzo-guado").getAudioOnReached()), spoken());

        // with the voice on, the turn is spoken too; a new 360 video POI is announced, then its message
        player.findViewById(R.id.navigator_voice_button).performClick();
        // The voice button clears isMapMuted.
        assertFalse(navigation.isMapMuted);
        walkTo(45.9476, 13.6033);
        assertTrue(unlocked("isonzo-ponte"));
        String reached = isonzo.getTour("isonzo-ponte").getAudioOnReached();
        // The first entry is whatever was spoken before, then the turn, the new-POI announcement,
        // and the bridge's message.
        assertEquals(Arrays.asList(spoken().get(0), "turn right onto Sentiero del Greto",
                player.getString(R.string.audio_message_new_poi_PV), reached), spoken());
        // each speech holds the ambient track down for its length: 100 ms a character and 2 s
        assertEquals(reached.length() * 100 + 2000, ambientDuckedFor());
    }

    @Test
    public void reachingTheLastPoiCompletesThePath() throws Exception {
        // the loop's last POI, with the ones before it visited on an earlier walk
        openNavigation(SASAKI, 45.9487, 13.617, "sasaki-villa", "sasaki-bivio");
        // The belvedere is reached at the opening fix, and its VR prompt is dismissed before
        // walking on.
        assertTrue(unlocked("sasaki-belvedere"));
        ShadowDialog.getLatestDialog().dismiss();
        // on the way back the figure is the route's own, down to none at the start
        List<Double> remaining = walkTo(45.9562, 13.6081);
        // The figure runs from 1.15 km down to 0.01 km at the start.
        assertEquals(Arrays.asList(1.15, 0.01), Arrays.asList(remaining.get(0), remaining.get(remaining.size() - 1)));

        Dialog completed = ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.path_completed) + ": " + player.getString(R.string.path_completed_text), dialogText(completed));
        completed.findViewById(R.id.positive_button).performClick();
        assertTrue(player.isFinishing());
        // The activity finishes with RESULT_OK and an intent whose COMPLETED_KEY_EXTRA is true.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // the result to the home screen's request, which shows the achievements then (see HomeTest)
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra(MapAndPlayerActivity.COMPLETED_KEY_EXTRA, false));
    }

    @Test
    public void closingTheScreenAfterNavigationReleasesItsMap() throws Exception {
        openNavigation(SASAKI, 45.9562, 13.6081);
        MapView map = player.findViewById(R.id.navigationMapView);
        // The full teardown runs before the map is asked for again.
        controller.pause().stop().destroy();
        List<MapboxMap> handed = new ArrayList<>();
        map.getMapAsync(handed::add);
        ShadowLooper.idleMainLooper();
        // After destroy a getMapAsync callback is never delivered, even once the looper idles.
        assertTrue(handed.isEmpty());
    }

    @Test
    public void simulationReplaysTheRoute() throws Exception {
        // The flag is static and process-wide, so the finally block resets it for the tests that
        // follow.
        IsonzoXRApplication.isDemoAutoplay = true;
        try {
            openNavigation(SASAKI, 45.9562, 13.6081);
            RouteProgress first = navigation.lastRouteProgress;
            // Ninety seconds of looper time let the demo replay move along the route and reach the
            // villa, replacing the first route progress.
            ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
            assertNotSame(first, navigation.lastRouteProgress);
            assertTrue(unlocked("sasaki-villa"));
        } finally {
            IsonzoXRApplication.isDemoAutoplay = false;
        }
    }
}
