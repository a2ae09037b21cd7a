/*
 * Static helpers that drive the app from HomeActivity to MapAndPlayerActivity and read what that
 * activity sends back. home() must run first: it starts the home screen, downloads a path's media,
 * registers the WAV durations with the media shadows and places the device. press() then opens the
 * player from a home button and keeps its controller in the shared static field, which
 * throughUnity, close and the tests use. Both static fields are shared by every test in the JVM,
 * so each test has to call close() after it.
 */
package it.ikon.isonzoxr.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import support.AndroidHost;
import support.ShadowPageWebView;
import world.juicy.virtours.sync.utils.FileUtils;

/** For the map and player tests: MapAndPlayerActivity opened from the home screen, and the events sent to its pages. */
public final class MapAndPlayerLauncher {
    /**
     * The home screen of the last home() call; press reads it.
     */
    public static HomeActivity home;
    /**
     * Controller of the open MapAndPlayerActivity, or null after close().
     */
    public static ActivityController<MapAndPlayerActivity> controller;

    private MapAndPlayerLauncher() {
    }

    /**
     * Starts the app (the given tours unlocked before: a path already begun), selects the path on
     * the home page, downloads its media and gives the device a fix. The sample WAVs' durations
     * (from their headers) are registered with the media shadows, as a device would decode them.
     */
    public static void home(int path, double lat, double lon, String... unlocked) throws Exception {
        // Tours are unlocked in storage before the home screen starts, so it starts with the path
        // already begun.
        for (String tour : unlocked) IsonzoXRApplication.getStorageData().unlockTour(tour);
        home = AndroidHost.startHome();
        // The home page's WebView is the first child of its container; its registered
        // AndroidInterface bridge is called directly, as the page script would call it.
        WebView webView = (WebView) ((ViewGroup) home.findViewById(R.id.webview_container)).getChildAt(0);
        HomeActivity.CustomJavascriptInterface page = (HomeActivity.CustomJavascriptInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
        // The download view is shown and the looper idled so the download button exists. Started
        // services run before and after the click so the media files are on disk when the loop
        // below lists them.
        page.showDownloadView(path);
        ShadowLooper.idleMainLooper();
        AndroidHost.runStartedServices();
        home.findViewById(R.id.download_button).performClick();
        AndroidHost.runStartedServices();
        String base = FileUtils.getBaseDirectoryPath(home);
        // Assumes the download created group_0/tours; without it, listFiles returns null and the
        // loop throws.
        for (File tour : new File(base, "group_0/tours").listFiles()) {
            for (File wav : tour.listFiles((dir, name) -> name.endsWith(".wav"))) {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(wav);
                // Duration in ms is frames × 1000 / frame rate, rounded: for example, 22050 frames
                // at 44100 frames/s gives 500 ms.
                int ms = Math.round(format.getFrameLength() * 1000f / format.getFormat().getFrameRate());
                // The key must match the path the app passes to the media APIs character for
                // character, double slash included, or the shadows find no metadata for it.
                String appPath = base + "/group_0/tours/" + tour.getName() + "//" + wav.getName(); // as AudioTourWrapper builds it
                ShadowMediaMetadataRetriever.addMetadata(appPath, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
                // MediaInfo(ms, 0) makes the shadow player report that duration with no
                // preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(appPath), new ShadowMediaPlayer.MediaInfo(ms, 0));
            }
        }
        // The fix is given after the media exist. The download view is then shown a second time
        // and idled, so the screen press() taps reflects both the media and the fix.
        AndroidHost.feedLocation(lat, lon);
        page.showDownloadView(path);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a home button and opens the activity it starts (a GPS start shows the headphones dialog first). */
    public static MapAndPlayerActivity press(int button) {
        home.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        // If the click started no activity, a dialog (the headphones dialog on a GPS start) was
        // shown instead; its button continues to the start.
        if (shadowOf(home).peekNextStartedActivity() == null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        }
        // getNextStartedActivity consumes the intent, so a second press needs a new click; setup
        // runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MapAndPlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Checks that the Unity activity was started, leaves for it and comes back. */
    public static Intent throughUnity() {
        // The Unity intent is taken from the player. Then pause/stop and restart/resume mimic
        // leaving for Unity and coming back, so tests see the player's resume handling.
        Intent unity = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), unity.getComponent().getClassName());
        controller.pause().stop();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        return unity;
    }

    /** The last dialog shown, once the main looper ran. */
    public static Dialog dialog() {
        // Idles first so a dialog queued by the last action is the one returned; gives null if no
        // dialog was ever shown.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int view) {
        return ((TextView) dialog.findViewById(view)).getText().toString();
    }

    public static void close() {
        // Works when there is no controller and clears the field, so a second call does nothing.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    public static WebView page(Fragment fragment) {
        // A fragment's page is the first child of its webview_container; the fragment's view must
        // already exist.
        return (WebView) ((ViewGroup) fragment.getView().findViewById(R.id.webview_container)).getChildAt(0);
    }

    /** Runs the main looper for that time of the device's clock. */
    public static void advance(long ms) {
        // Only the looper's clock moves, not the wall clock; work on other threads still needs
        // real sleeps, as the tests do.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The details of the events of that name sent to the pages (their WebViews shadowed by ShadowPageWebView). */
    public static List<Object> events(String name) throws Exception {
        return ShadowPageWebView.details(name);
    }

    public static Object last(String name) throws Exception {
        List<Object> details = events(name);
        // Null when no event of that name was sent.
        return details.isEmpty() ? null : details.get(details.size() - 1);
    }
}
