/*
 * Tests AudioPlayerFragment inside MapAndPlayerActivity through its page bridge: narration play,
 * pause, seek and completion with eco points, tips, the ambient track's fades, Unity handoffs for
 * AR, PV, VR and QR, and manual unlocks. Each test opens a path through MapAndPlayerLauncher and
 * calls the fragment's AndroidInterface as the player page would. It then reads the events the
 * fragment sent back to the page through ShadowPageWebView. Points are read from the track
 * progress text as earned >> total, and Unity settings from its shared preferences. Work on other
 * threads is awaited with real sleeps interleaved with looper advances.
 */
package it.ikon.isonzoxr.ui.fragments;

import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.advance;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.events;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.dialog;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.last;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.text;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.throughUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.AudioTourWrapper;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.ui.MapAndPlayerLauncher;
import it.ikon.isonzoxr.utils.AudioServiceBinder;
import it.ikon.isonzoxr.utils.StorageData;
import it.ikon.isonzoxr.utils.UnityUtilities;
import support.AndroidHost;
import support.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class AudioPlayerFragmentTest {

    private MapAndPlayerActivity activity;
    private AudioPlayerFragment player;
    private AudioPlayerFragment.CustomJavascriptInterface page;
    /**
     * The application's storage, so values written in one step are seen by later steps of the same
     * test.
     */
    private final StorageData storage = IsonzoXRApplication.getStorageData();

    /** Opens the path from the home button: Giardino Viatori's start, or a begun GPS path's view. */
    private void open(int path, double lat, double lon, String... unlocked) throws Exception {
        MapAndPlayerLauncher.home(path, lat, lon, unlocked);
        activity = MapAndPlayerLauncher.press(path == 0 || unlocked.length == 0 ? R.id.start_button : R.id.view_button);
        player = activity.playerFragment;
        page = (AudioPlayerFragment.CustomJavascriptInterface) shadowOf(MapAndPlayerLauncher.page(player)).getJavascriptInterface("AndroidInterface");
    }

    @After
    public void close() {
        MapAndPlayerLauncher.close();
    }

    private String points() {
        // Earned and total points in the form earned >> total, for example 30 >> 105.
        return ((TextView) activity.findViewById(R.id.trackProgressValueEcoPoints)).getText().toString();
    }

    private int position() {
        // Needs a bound service; the binder is null otherwise.
        return player.audioServiceBinder.getCurrentAudioPosition();
    }

    private Object unity(String key) {
        // A value from Unity's shared preferences, or null when the key is absent.
        return UnityUtilities.getUnitySharedPreferences(activity).getAll().get(key);
    }

    @Test
    public void narrationPlaysPausesResumesSeeksAndCompletesOnce() throws Exception {
        open(0, 45.95643, 13.60305);
        // Each bridge call answers with an event to the page; one idle delivers all three.
        page.isNavigation();
        page.getPathColor();
        page.getToursList();
        ShadowLooper.idleMainLooper();
        assertEquals(true, last("is_navigation_event"));
        // The page gets the color with its alpha pair moved from first to last.
        assertEquals("#43a047ff", ((JSONObject) last("get_path_color_event")).getString("color")); // path1 #ff43a047
        // The second tour in the list has the payload QR.
        assertEquals("QR", ((JSONArray) last("get_tours_list_event")).getJSONObject(1).getString("payload"));

        // a non-GPS path plays its second POI as soon as the audio service is bound
        assertEquals("viatori-camelie", last("play_event"));
        assertEquals("0 >> 105", points());
        advance(500);
        // Progress is polled on another thread, so the loop allows up to 60 real waits of 50 ms (3
        // s) before the check.
        for (int i = 0; i < 60 && events("progress_event").isEmpty(); i++) {
            Thread.sleep(50); // the progress is polled on a thread
            ShadowLooper.idleMainLooper();
        }
        // At 500 ms the progress reads 50, so the sample lasts about 1000 ms.
        assertEquals(50.0, ((JSONObject) last("progress_event")).getDouble("progress"), 0.01);

        // pause(false) stops the narration; the 200 ms advanced while paused do not move it, and
        // playback resumes at 500.
        page.pause(false);
        ShadowLooper.idleMainLooper();
        assertEquals("viatori-camelie", last("pause_event"));
        assertFalse(player.isPlaying);
        advance(200);
        page.play("viatori-camelie");
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying);
        assertEquals(500, position());

        // Seeking back and forward sets the position exactly.
        page.seek(250, "viatori-camelie");
        ShadowLooper.idleMainLooper();
        assertEquals(250, position());
        page.seek(750, "viatori-camelie");
        ShadowLooper.idleMainLooper();
        assertEquals(750, position());

        // From 750 ms, 300 ms passes the end: one audio_ended event, the tour completed and 30
        // points added.
        advance(300);
        assertEquals("viatori-camelie", last("audio_ended_event"));
        assertFalse(player.isPlaying);
        assertTrue(storage.isTourCompleted("viatori-camelie"));
        assertEquals("30 >> 105", points());

        // listened again, from the start: no more points
        page.play("viatori-camelie");
        ShadowLooper.idleMainLooper();
        assertEquals(0, position());
        advance(1000);
        assertEquals(2, events("audio_ended_event").size());
        assertEquals("30 >> 105", points());
    }

    @Test
    public void aFirstCompletionWithTipsShowsThePlayerAndAnnouncesTheTips() throws Exception {
        // Path 4 with nothing unlocked opens through the start button in navigation mode.
        open(4, 45.7528, 13.4942);
        assertTrue(activity.isNavigation);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (int time = 1; time <= 2; time++) {
            // Playing and then switching to the map keeps page 0. After the first completion,
            // which has tips, the pager moves to page 1; after the second it stays on 0.
            page.play("cona-osservatorio");
            page.switchToMapTab();
            ShadowLooper.idleMainLooper();
            assertEquals(0, pager.getCurrentItem());
            advance(1000);
            assertEquals(time, events("audio_ended_event").size());
            assertEquals(time == 1 ? 1 : 0, pager.getCurrentItem());
            // the navigator's voice (a stand-in that logs) says it once
            String tips = activity.getString(R.string.audio_message_new_tips);
            // The tips message is logged exactly once over both rounds, so the second completion
            // does not repeat it.
            assertEquals(1, ShadowLog.getLogsForTag("NavigationSpeechPlayer").stream().filter(log -> log.msg.endsWith(tips)).count());
        }
    }

    @Test
    public void ambientTrackStartsFadesInAndDucksUnderTheNarration() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener records every MediaPlayer created, so it must be set before open; the first
        // one created is the ambient track.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        open(1, 45.9562, 13.6081, "sasaki-start", "sasaki-villa");
        MediaPlayer ambient = players.get(0);
        assertTrue(ambient.isPlaying());
        assertTrue(ambient.isLooping());
        // The ambient track loops and fades in to 0.5 within 3 s of real time.
        awaitVolume(ambient, 0.5f, 3000);
        assertTrue(player.audioServiceBinder.AmbientAudioIsActive());

        // Narration marks ambient inactive and fades it to 0. pause(false) fades it back to 0.5,
        // while pause(true) after a play leaves it inactive.
        page.play("sasaki-villa");
        ShadowLooper.idleMainLooper();
        assertFalse(player.audioServiceBinder.AmbientAudioIsActive());
        awaitVolume(ambient, 0f, 1000);
        page.pause(false);
        awaitVolume(ambient, 0.5f, 3000);
        page.play("sasaki-villa");
        page.pause(true);
        assertFalse(player.audioServiceBinder.AmbientAudioIsActive());
    }

    @Test
    public void anAmbientTrackThatCannotBeOpenedStaysOff() {
        // The start point's track cannot be opened; the binder reports ambient inactive rather
        // than failing the call.
        AudioServiceBinder binder = new AudioServiceBinder();
        // a start point whose track was never found: no file to open
        binder.AmbientAudioStart(new AudioTourWrapper("start", "Start", "", new Location(""), "Start", new ArrayList<>(), "", "", new ArrayList<>(), "ambient.wav"));
        assertFalse(binder.AmbientAudioIsActive());
    }

    /** The fader steps by the wall clock: waits in real time for the ambient volume. */
    private static void awaitVolume(MediaPlayer mediaPlayer, float volume, long ms) throws InterruptedException {
        ShadowMediaPlayer shadow = Shadow.extract(mediaPlayer);
        // Loops until the left volume equals the target or ms of real time pass, each round
        // sleeping 20 ms and advancing the looper 20 ms; the final check allows 0.001.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && shadow.getLeftVolume() != volume; ) {
            Thread.sleep(20);
            advance(20);
        }
        assertEquals(volume, shadow.getLeftVolume(), 0.001f);
    }

    @Test
    public void tipDialogShowsTextImageAndLinksAndAwardsItsPointsOnce() throws Exception {
        open(0, 45.95643, 13.60305);
        page.pause(false);
        // Opening a tip awards its 15 points at once.
        page.showTip("viatori-camelie", "viatori-camelie-tip1");
        Dialog tip = dialog();
        assertEquals("Le camelie d'inverno", text(tip, R.id.title));
        WebView text = (WebView) ((ViewGroup) tip.findViewById(R.id.webview_container)).getChildAt(0);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.startsWith("<p>Le camelie fioriscono"));
        assertEquals("15 >> 105", points());
        // the local image, loaded by Picasso to the view's width
        ImageView image = tip.findViewById(R.id.image);
        // Picasso loads off the main thread: up to 40 rounds of a 50 ms sleep and a 100 ms
        // advance, until the bitmap width equals the view width.
        for (int i = 0; i < 40 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != image.getWidth(); i++) {
            Thread.sleep(50);
            advance(100);
        }
        assertEquals(image.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        Uri link = Uri.parse("https://www.isonzoxr.example/approfondimenti");
        // A dynamic proxy implements WebResourceRequest, answering getUrl with the link and null
        // for everything else; the client must open the link in a browser intent and return true.
        WebResourceRequest request = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? link : null);
        assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, request));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getData());

        // Reopening the same tip awards nothing more; an unknown tip id shows no new dialog, so
        // the latest is still the dismissed one.
        tip.findViewById(R.id.close_btn).performClick();
        assertFalse(tip.isShowing());
        page.showTip("viatori-camelie", "viatori-camelie-tip1");
        dialog().dismiss();
        assertEquals("15 >> 105", points());
        page.showTip("viatori-camelie", "no-such-tip");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void vrArAndPvPromptsStartUnityAndCompleteTheirTourOnce() throws Exception {
        // Path 3 with three Leonardo tours unlocked, with the device at the path's start, away
        // from the chiusa panel.
        open(3, 45.8895, 13.5001, "leonardo-start", "leonardo-chiusa", "leonardo-canale");
        // AR far from the panel: opened as PV
        page.play("leonardo-chiusa");
        assertEquals(activity.getString(R.string.shot_the_panel), text(dialog(), R.id.title));
        dialog().findViewById(R.id.button).performClick();
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, throughUnity().getFlags());
        assertEquals("leonardo-chiusa", unity("ARContentTourId"));
        assertEquals(null, unity("tourId"));
        assertEquals(1, unity("arModeDisabled"));
        assertTrue(storage.isTourCompleted("leonardo-chiusa"));
        assertEquals("45 >> 120", points());

        // Near the panel the same tour runs with AR enabled (0); no points are added since it is
        // already completed.
        AndroidHost.feedLocation(45.892, 13.5033);
        page.play("leonardo-chiusa");
        dialog().findViewById(R.id.button).performClick();
        throughUnity();
        assertEquals(0, unity("arModeDisabled"));
        assertEquals("45 >> 120", points());

        // A PV tour prompts start_pv, runs with AR disabled and adds 45 more points.
        page.play("leonardo-canale");
        assertEquals(activity.getString(R.string.start_pv), text(dialog(), R.id.title));
        dialog().findViewById(R.id.button).performClick();
        throughUnity();
        assertEquals("leonardo-canale", unity("ARContentTourId"));
        assertEquals(1, unity("arModeDisabled"));
        assertEquals("90 >> 120", points());

        // close() destroys the first activity before a second open; home() then starts a new home
        // screen.
        close();
        open(1, 45.9562, 13.6081, "sasaki-start", "sasaki-belvedere");
        page.play("sasaki-belvedere");
        // The cardboard button starts Unity in VR, with tourId set and no AR content id.
        dialog().findViewById(R.id.cardboardB).performClick();
        throughUnity();
        assertEquals("sasaki-belvedere", unity("tourId"));
        assertEquals(1, unity("vrModeEnabled"));
        assertEquals(null, unity("ARContentTourId"));
        assertEquals("45 >> 90", points());
    }

    @Test
    public void manualUnlockAndQrScanHandedToUnityThenTheAudioResumes() throws Exception {
        open(3, 45.8895, 13.5001, "leonardo-start");
        // manualUnlock marks the tour both unlocked and manually unlocked.
        page.manualUnlock("leonardo-mulino");
        assertTrue(storage.isTourUnlocked("leonardo-mulino"));
        assertTrue(storage.isTourManualUnlocked("leonardo-mulino"));

        page.play("leonardo-mulino");
        ShadowLooper.idleMainLooper();
        // 400 ms into the narration, the QR scan pauses it and starts Unity with empty ids and VR
        // off. On return the narration resumes near where it stopped (400 to 499 ms), and the page
        // gets activity_resumed and then play again.
        advance(400);
        page.scanQR();
        assertFalse(player.isPlaying);
        throughUnity();
        assertEquals("", unity("tourId"));
        assertEquals("", unity("ARContentTourId"));
        assertEquals(0, unity("vrModeEnabled"));
        assertTrue(player.isPlaying);
        assertTrue(position() >= 400 && position() < 500);
        assertEquals("", last("activity_resumed_event"));
        assertEquals("leonardo-mulino", last("play_event"));
    }
}
