/*
 * Tests the paths overview map opened from the home page's bridge. They check which route, start
 * and waypoint layers show with no preselected path or with one, how waypoint icons switch with
 * zoom, the user's location, the filter panel toggles, and which path a map tap, dialog or arrow
 * hands back. open() builds the activity from the intent home asked a result for and waits for the
 * map and its style. assertReturned feeds the overview's result back into the home screen and
 * checks the script it runs. Path indexes in intents are zero-based, while layer and source ids
 * count from 1.
 */
package it.ikon.isonzoxr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.ui.CustomComponents.CustomDialog;
import support.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class MapBoxMapOverviewActivityTest {

    private HomeActivity home;
    private MapBoxMapOverviewActivity overview;
    /**
     * Set by getMapAsync's callback once the looper idles.
     */
    private MapboxMap map;
    /**
     * The intent home asked a result for; assertReturned hands the result back against it.
     */
    private Intent request;

    @Before
    public void startHome() throws Exception {
        home = AndroidHost.startHome();
    }

    /** Opens the overview as the home page's bridge does, with its map and style loaded. */
    private Style open(int selectedPath) {
        // openPathsOverview is called on the bridge as the home page script would; -1 selects no
        // path.
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        ((HomeActivity.CustomJavascriptInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface")).openPathsOverview(selectedPath);
        ShadowLooper.idleMainLooper();
        // getNextStartedActivityForResult consumes the request, so a test can open the overview
        // once per request.
        request = shadowOf(home).getNextStartedActivityForResult().intent;
        overview = Robolectric.buildActivity(MapBoxMapOverviewActivity.class, request).setup().get();
        ((MapView) overview.findViewById(R.id.mapView)).getMapAsync(m -> map = m);
        ShadowLooper.idleMainLooper();
        return map.getStyle();
    }

    private static String visibility(Style style, String layer) {
        // Gives the layer's visibility value, "visible" or "none"; an unknown layer id makes
        // getLayer return null and this throw.
        return style.getLayer(layer).getVisibility().value;
    }

    private void zoom(double zoom) {
        // Sets only the zoom; the zoom-dependent icon layers are checked right after each call.
        map.setCameraPosition(new CameraPosition.Builder().zoom(zoom).build());
    }

    /** The path the result hands back to the home screen, as the home page receives it. */
    private void assertReturned(int path) {
        // The result must be RESULT_OK with the zero-based path index; receiveResult then hands it
        // to home, whose page must be told to show that path's detail with the same index.
        assertTrue(overview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(overview).getResultCode());
        Intent result = shadowOf(overview).getResultIntent();
        assertEquals(path, result.getIntExtra(MapBoxMapOverviewActivity.SELECTED_PATH_KEY_EXTRA, -1));
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"mode\":\"DETAIL\", \"index\":" + path));
    }

    @Test
    public void showsEveryPathAndReturnsTheOneTappedOnTheMap() {
        // -1 preselects no path, so every route is shown.
        Style style = open(-1);
        // the five routes from the raw GeoJSON and a start marker on each path, all shown
        for (int i = 1; i <= 5; i++) {
            // Each route source holds exactly one feature.
            assertEquals(1, ((GeoJsonSource) style.getSource("route-source-id" + i)).getFeatureCollection().features().size());
            assertEquals("visible", visibility(style, "route-layer-id" + i));
            assertFalse(((GeoJsonSource) style.getSource("icon-circle-source-id" + i + "_start")).getFeatureCollection().features().isEmpty());
        }
        // framed on all paths: too far out for waypoint icons; nearer, the simple ones, then the full ones
        assertTrue(map.getCameraPosition().zoom < 12);
        assertEquals("none", visibility(style, "icon-layer-id2"));
        zoom(13);
        assertEquals("visible", visibility(style, "icon-layer-id2"));
        assertEquals("none", visibility(style, "icon-circle-layer-id2_icon_type_audio"));
        zoom(14);
        assertEquals("none", visibility(style, "icon-layer-id2"));
        assertEquals("visible", visibility(style, "icon-circle-layer-id2_icon_type_audio"));

        // the user's location, on a map that follows it
        AndroidHost.feedLocation(45.8895, 13.5001);
        assertEquals(45.8895, map.getLocationComponent().getLastKnownLocation().getLatitude(), 1e-9);
        assertEquals(45.8895, map.getCameraPosition().target.getLatitude(), 1e-6);

        // off every route nothing opens; on the Leonardo route its dialog, confirmed, picks path 4
        zoom(12);
        assertFalse(map.performMapClick(new LatLng(45.83, 13.3)));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(map.performMapClick(new LatLng(45.8895, 13.5001)));
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(overview.getString(R.string.path4_name), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.getPositiveButton().performClick();
        assertReturned(3);
    }

    /**
     * Toggle ids are looked up by name, toggle_visibility_path1 to 5; a missing name gives id 0
     * and findViewById then returns null.
     */
    private ToggleButton toggle(int path) {
        return overview.findViewById(overview.getResources().getIdentifier("toggle_visibility_path" + path, "id", overview.getPackageName()));
    }

    @Test
    public void aPreselectedPathIsFramedAndTheFilterPanelShowsAndHidesPaths() {
        // Index 2 preselects the third path: only its route and start marker show, and only its
        // toggle is checked.
        Style style = open(2);
        for (int i = 1; i <= 5; i++) {
            String expected = i == 3 ? "visible" : "none";
            assertEquals(expected, visibility(style, "route-layer-id" + i));
            assertEquals(expected, visibility(style, "icon-circle-layer-id" + i + "_icon_type_start"));
            assertEquals(i == 3, toggle(i).isChecked());
        }
        // framed on the Isonzo path's tours, from 45.9541 N 13.6062 E to 45.9410 N 13.6006 E
        assertEquals(45.9476, map.getCameraPosition().target.getLatitude(), 0.001);
        assertEquals(13.6034, map.getCameraPosition().target.getLongitude(), 0.001);
        zoom(13);
        assertEquals("visible", visibility(style, "icon-layer-id3"));
        assertEquals("none", visibility(style, "icon-layer-id2"));

        // the panel folds and unfolds; each toggle shows its path again, the first one too
        View panel = overview.findViewById(R.id.expanded_filter_view);
        overview.findViewById(R.id.expand_filter).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        overview.findViewById(R.id.expand_filter).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Checking a toggle shows that path's route, its start marker and, at this zoom, its icon
        // layer.
        toggle(1).setChecked(true);
        toggle(2).setChecked(true);
        assertEquals("visible", visibility(style, "route-layer-id1"));
        assertEquals("visible", visibility(style, "icon-circle-layer-id1_icon_type_start"));
        assertEquals("visible", visibility(style, "icon-layer-id2"));
        // and hides it: a hidden route cannot be tapped
        toggle(3).setChecked(false);
        assertEquals("none", visibility(style, "route-layer-id3"));
        assertEquals("none", visibility(style, "icon-layer-id3"));
        assertFalse(map.performMapClick(new LatLng(45.9476, 13.6033)));
        assertNull(ShadowDialog.getLatestDialog());

        // a dismissed dialog picks nothing; the arrow of a path picks it
        zoom(12);
        // A tap here opens a dialog whose title is not checked; cancelling it leaves the overview
        // open.
        map.performMapClick(new LatLng(45.9562, 13.6081));
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(overview.isFinishing());
        // The arrow beside path 2 in the panel returns index 1 with no dialog.
        overview.findViewById(R.id.button_arrow_path2).performClick();
        assertReturned(1);
    }
}
