/*
 * Smoke tests that each screen reached from the home page opens: the synced path data and home
 * page, a fed location changing the starting-point text, the paths overview with its selected
 * path, exploration, the QR scanner, and the map and player after a download. Each test starts a
 * fresh home screen through AndroidHost and calls its page bridge directly. It then builds the
 * started activity from the intent home sent, after open() checks that the intent names the
 * expected class.
 */
package it.ikon.isonzoxr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.utils.CustomViewPager;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import support.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private HomeActivity home;
    /**
     * The home page's AndroidInterface bridge, called as the page script would call it.
     */
    private HomeActivity.CustomJavascriptInterface page;

    @Before
    public void startHome() throws Exception {
        home = AndroidHost.startHome();
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        page = (HomeActivity.CustomJavascriptInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails before building anything when the intent targets another activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void homeShowsTheSyncedPaths() {
        IsonzoXRApplication app = (IsonzoXRApplication) application;
        // Five paths and five intros come from the data synced at start; path 0 is Giardino
        // Viatori.
        assertEquals(5, app.paths.size());
        assertEquals(5, app.intros.size());
        assertEquals("Giardino Viatori", app.paths.get(0).getName());
        assertEquals("file:///android_asset/home/index.html", shadowOf((WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0)).getLastLoadedUrl());
        // The progress view is gone once loading ends.
        assertEquals(View.GONE, home.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aLocationFedToTheDeviceReachesTheScreen() {
        // Path 0's download view first asks the user to find the starting point.
        page.showDownloadView(0);
        ShadowLooper.idleMainLooper();
        TextView startingPoi = home.findViewById(R.id.stating_poi_title);
        assertEquals(home.getString(R.string.find_starting_poi_title), startingPoi.getText().toString());

        // Feeding the start point's coordinates changes the title and enables the check button,
        // with no looper idle needed.
        AndroidHost.feedLocation(45.95643, 13.60305);
        assertEquals(home.getString(R.string.you_are_at_starting_poi_title), startingPoi.getText().toString());
        assertTrue(home.findViewById(R.id.check_starting_poi).isEnabled());
    }

    @Test
    public void pathsOverviewOpensWithTheSelectedPath() {
        page.openPathsOverview(2);
        ShadowLooper.idleMainLooper();
        // The overview is started for a result, carrying the selected index under
        // SELECTED_PATH_KEY_EXTRA.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(2, intent.getIntExtra("SELECTED_PATH_KEY_EXTRA", -1));
        MapBoxMapOverviewActivity overview = open(MapBoxMapOverviewActivity.class, intent);
        assertNotNull(overview.findViewById(R.id.mapView));
    }

    @Test
    public void explorationOpens() {
        page.navigateToExplore();
        ShadowLooper.idleMainLooper();
        ExplorationActivity exploration = open(ExplorationActivity.class, shadowOf(home).getNextStartedActivity());
        assertTrue(exploration.findViewById(R.id.viewPager) instanceof CustomViewPager);
    }

    @Test
    public void aRoundedButtonTakesItsTintBackWhenEnabledAgain() {
        page.navigateToExplore();
        ShadowLooper.idleMainLooper();
        ExplorationActivity exploration = open(ExplorationActivity.class, shadowOf(home).getNextStartedActivity());
        View start = exploration.findViewById(R.id.start_button);
        // Disabling and then enabling must restore the exploration tint, read as the tint list's
        // default color.
        start.setEnabled(false);
        start.setEnabled(true);
        assertEquals(exploration.getColor(R.color.exploration), start.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void mapAndPlayerOpensFromTheStartButton() throws Exception {
        page.showDownloadView(0);
        ShadowLooper.idleMainLooper();
        // Services run before and after the click so the media is downloaded; the fix then enables
        // start.
        AndroidHost.runStartedServices();
        home.findViewById(R.id.download_button).performClick();
        AndroidHost.runStartedServices();
        AndroidHost.feedLocation(45.95643, 13.60305);
        assertTrue(home.findViewById(R.id.start_button).isEnabled());

        home.findViewById(R.id.start_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // A default of true makes the check fail if the extra is missing; path 0's start is not
        // navigation.
        assertFalse(intent.getBooleanExtra("IS_NAVIGATION", true));
        MapAndPlayerActivity player = open(MapAndPlayerActivity.class, intent);
        CustomViewPager pager = player.findViewById(R.id.viewPager);
        // The player's pager holds two pages.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void qrScannerOpensWithItsScannerView() {
        QrScannerActivity scanner = open(QrScannerActivity.class, new Intent(application, QrScannerActivity.class));
        ViewGroup frame = scanner.findViewById(R.id.content_frame);
        assertTrue(frame.getChildAt(0) instanceof ZXingScannerView);
    }
}
