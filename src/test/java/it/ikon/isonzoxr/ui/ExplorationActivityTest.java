/*
 * Tests ExplorationActivity as it is reached from the home page. openExploration calls the page
 * bridge's navigateToExplore, takes the intent HomeActivity started and builds the activity from
 * it, idling the main looper after each step so that posted work runs. One test covers the AR+
 * page the activity opens on, the hand-over to UnityActivity with the player prefs it writes, and
 * the bottom buttons. The other drives the lifecycle to show that a place left in those prefs
 * opens directions once and is then removed.
 */
package it.ikon.isonzoxr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.ui.fragments.MapBoxExploreFragment;
import it.ikon.isonzoxr.utils.CustomViewPager;
import it.ikon.isonzoxr.utils.UnityUtilities;
import support.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ExplorationActivityTest {

    /** Starts the app and opens the exploration as the home page's bridge does. */
    private static ActivityController<ExplorationActivity> openExploration() throws Exception {
        HomeActivity home = AndroidHost.startHome();
        // The WebView is the first child of webview_container. Its bridge object is fetched back
        // by the name it was registered under.
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        ((HomeActivity.CustomJavascriptInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface")).navigateToExplore();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity consumes the intent, so it can be taken only once. setup brings
        // the activity to resumed and visible.
        ActivityController<ExplorationActivity> controller = Robolectric.buildActivity(ExplorationActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void opensOnArPlusWhoseStartHandsOverToUnity() throws Exception {
        ExplorationActivity exploration = openExploration().get();
        CustomViewPager pager = exploration.findViewById(R.id.viewPager);
        // Page 1 of the pager is AR+ and page 0 is the map, as the button clicks below confirm.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(exploration.arFragment.isResumed());
        assertTrue(exploration.mapFragment instanceof MapBoxExploreFragment);

        exploration.arFragment.requireView().findViewById(R.id.start_button).performClick();
        Intent unity = shadowOf(exploration).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
        // Comparing the whole flag set means REORDER_TO_FRONT must be the only flag on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, unity.getFlags());
        SharedPreferences prefs = UnityUtilities.getUnitySharedPreferences(exploration);
        // A default of -1 makes a missing key fail, where a default of 0 would let it pass.
        assertEquals(1, prefs.getInt("ARContentPOIs", -1));
        assertEquals(0, prefs.getInt("arModeDisabled", -1));
        assertEquals(0, prefs.getInt("vrModeEnabled", -1));
        assertTrue(new java.io.File(prefs.getString("basePath", "")).isDirectory());
        // None of the keys that preselect a tour may be present when Unity is started from AR+.
        assertFalse(prefs.contains("tourId") || prefs.contains("panoramaId") || prefs.contains("ARContentTourId"));

        // the two bottom buttons switch between the map and AR+; back leaves
        exploration.findViewById(R.id.mapButton).performClick();
        assertEquals(0, pager.getCurrentItem());
        exploration.findViewById(R.id.playerButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        exploration.findViewById(R.id.backButton).performClick();
        assertTrue(exploration.isFinishing());
    }

    @Test
    public void aPlaceLeftByUnityOpensTheMapsDirectionsOnce() throws Exception {
        ActivityController<ExplorationActivity> controller = openExploration();
        ExplorationActivity exploration = controller.get();
        exploration.arFragment.requireView().findViewById(R.id.start_button).performClick();
        // Drains the Unity intent, so later reads see only what the resumes trigger.
        shadowOf(exploration).getNextStartedActivity();
        // Stopping and then restarting the controller plays out the return from Unity.
        controller.pause().stop();

        // Unity comes back without a place: nothing opens
        controller.restart().start().resume();
        assertNull(shadowOf(exploration).getNextStartedActivity());

        // Unity stores the place the user chose as player prefs floats
        SharedPreferences prefs = UnityUtilities.getUnitySharedPreferences(exploration);
        // The regex below allows trailing digits because the floats widen to doubles. For example,
        // 13.609f becomes 13.609000205993652.
        prefs.edit().putFloat("latitude", 45.9518f).putFloat("longitude", 13.609f).commit();
        controller.pause().stop().restart().start().resume();
        Intent directions = shadowOf(exploration).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        assertTrue(directions.getData().toString().matches("https://maps.google.com/maps\\?daddr=45\\.9518\\d*,13\\.60\\d*"));
        // Both keys are removed once they are used, which is why the following pause and resume
        // opens nothing.
        assertFalse(prefs.contains("latitude") || prefs.contains("longitude"));
        controller.pause().resume();
        assertNull(shadowOf(exploration).getNextStartedActivity());

        // without the maps app the place is dropped all the same, and the screen stays
        shadowOf(exploration.getApplication()).checkActivities(true);
        // checkActivities(true) above makes Robolectric throw ActivityNotFoundException for
        // intents that no activity resolves, which here stands for a device without the maps app.
        prefs.edit().putFloat("latitude", 45.9518f).putFloat("longitude", 13.609f).commit();
        controller.pause().resume();
        // The place is cleared even though starting the directions failed, and the activity does
        // not finish.
        assertFalse(prefs.contains("latitude") || exploration.isFinishing());
        assertNull(shadowOf(exploration).getNextStartedActivity());
    }
}
