/*
 * Drives the SVG map screen end to end under Robolectric, starting from the home screen and
 * opening the map and player activity. Because the page's scripts never run, the test talks to the
 * map through the JavaScript interface object the fragment registers as "AndroidInterface". After
 * each call it idles the main looper so that posted work, and any event sent back to the page, is
 * finished before an assertion reads it. The player fragment's interface unlocks a stop, which the
 * map's getUnlocked then reports.
 */
package it.ikon.isonzoxr.ui.fragments;

import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.dialog;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.last;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.ui.MapAndPlayerLauncher;

import support.ShadowPageWebView;

/**
 * ShadowPageWebView replaces WebView, so the events the fragment dispatches to its page are
 * recorded for the checks below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class SvgMapFragmentTest {

    @After
    public void close() {
        // Runs after every test, including a failing one, so whatever the launcher opened is shut
        // before the next test starts.
        MapAndPlayerLauncher.close();
    }

    @Test
    public void svgMapUnlocksTheFirstTourSendsTheUnlockedAndShowsATappedPoi() throws Exception {
        MapAndPlayerLauncher.home(0, 45.95643, 13.60305);
        MapAndPlayerActivity activity = MapAndPlayerLauncher.press(R.id.start_button);
        SvgMapFragment map = (SvgMapFragment) activity.mapFragment;
        // The shadow does not render the page; it only keeps the last URL loaded, which must be
        // the map page bundled in the app's assets.
        assertEquals("file:///android_asset/svgMap/index.html", shadowOf(MapAndPlayerLauncher.page(map)).getLastLoadedUrl());
        SvgMapFragment.CustomJavascriptInterface page = (SvgMapFragment.CustomJavascriptInterface)
                shadowOf(MapAndPlayerLauncher.page(map)).getJavascriptInterface("AndroidInterface");
        // Reaching the map has already unlocked this first tour, and the unlock checks below rely
        // on that.
        assertTrue(IsonzoXRApplication.getStorageData().isTourUnlocked("viatori-start"));

        // start and audio stops are not the map's to show
        page.getUnlocked();
        // The answer reaches the page only after the main looper runs, so it is idled before the
        // last event is read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((JSONArray) last("unlocked_event")).length());

        // unlocked by hand on the player page
        ((AudioPlayerFragment.CustomJavascriptInterface) shadowOf(MapAndPlayerLauncher.page(activity.playerFragment))
                .getJavascriptInterface("AndroidInterface")).manualUnlock("viatori-stagno");
        page.getUnlocked();
        ShadowLooper.idleMainLooper();
        // After the manual unlock, the same call lists that stop by its title, as a JSON array of
        // one string.
        assertEquals("[\"Lo stagno delle ninfee\"]", last("unlocked_event").toString());

        // the tapped POI (a video with a tip): its prompt, Unity, then its tip on coming back
        page.showContent("Lo stagno delle ninfee");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.start_pv), text(dialog(), R.id.title));
        // Confirms the prompt, which hands over to Unity; the tip dialog is expected only once the
        // app is back.
        dialog().findViewById(R.id.button).performClick();
        MapAndPlayerLauncher.throughUnity();
        assertEquals("Le ninfee", text(dialog(), R.id.title));
        assertEquals("60 >> 105", ((TextView) activity.findViewById(R.id.trackProgressValueEcoPoints)).getText().toString());
    }
}
