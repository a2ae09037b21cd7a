/*
 * Robolectric tests of MapAndPlayerActivity opened through MapAndPlayerLauncher. They check that
 * leaving while the narration plays asks for confirmation, that the audio dialog's ambient and
 * map-voice rows store their toggles and apply them, and that the dialog still opens when
 * AudioService cannot be bound. Each test goes through the launcher's home and then press. The
 * @After hook destroys the activity kept in the launcher's static controller, so the next test
 * starts with none. ShadowPageWebView is installed so the activity's pages run under the shadow
 * whose recorded events the launcher reads.
 */
package it.ikon.isonzoxr.ui;

import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.dialog;
import static it.ikon.isonzoxr.ui.MapAndPlayerLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.ui.fragments.MapBoxNavigationViewFragment;
import it.ikon.isonzoxr.utils.AudioService;
import it.ikon.isonzoxr.utils.StorageData;

import support.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class MapAndPlayerActivityTest {

    /**
     * Destroys the activity left in the launcher's static controller; without this a later test
     * would inherit a live activity.
     */
    @After
    public void close() {
        MapAndPlayerLauncher.close();
    }

    @Test
    public void exitIsConfirmedWhilePlayingFromTheBackButtonAndBack() throws Exception {
        // Path 0 with the device placed at its start, so the start button is enabled and pressing
        // it opens the player already playing.
        MapAndPlayerLauncher.home(0, 45.95643, 13.60305);
        MapAndPlayerActivity activity = MapAndPlayerLauncher.press(R.id.start_button);
        assertTrue(activity.playerFragment.isPlaying);

        activity.findViewById(R.id.backButton).performClick();
        // dialog() idles the main looper first, so anything the click queued has run before the
        // latest dialog is read.
        Dialog confirm = dialog();
        assertEquals(activity.getString(R.string.stop_player_dialog), text(confirm, R.id.message));
        // Declining closes only the dialog and keeps the activity.
        confirm.findViewById(R.id.negative_button).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());
        // The back key shows the same confirmation as the back button; confirming it finishes the
        // activity.
        activity.onBackPressed();
        dialog().findViewById(R.id.positive_button).performClick();
        assertTrue(activity.isFinishing());

        // once the narration is over, back leaves without asking
        MapAndPlayerLauncher.close();
        activity = MapAndPlayerLauncher.press(R.id.start_button);
        // Advancing the looper clock 1000 ms lets the sample narration end, so isPlaying turns
        // false.
        MapAndPlayerLauncher.advance(1000);
        assertFalse(activity.playerFragment.isPlaying);
        // The latest dialog is kept to prove that back now shows none: after the press the latest
        // dialog is still this same object.
        Dialog before = dialog();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(before, dialog());
    }

    @Test
    public void audioDialogTogglesAreStored() throws Exception {
        StorageData storage = IsonzoXRApplication.getStorageData();
        // Path 1 with sasaki-start unlocked is a begun GPS path, so the start button opens it in
        // navigation mode.
        MapAndPlayerLauncher.home(1, 45.9562, 13.6081, "sasaki-start");
        MapAndPlayerActivity activity = MapAndPlayerLauncher.press(R.id.start_button);
        assertTrue(activity.isNavigation);
        activity.findViewById(R.id.ambientAudioBtn).performClick();
        Dialog audio = dialog();
        // The off marker is hidden while ambient audio is on. One tap on the row stores it off,
        // zeroes the binder's ambient master multiplier and shows the marker.
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.ambientOff).getVisibility());
        audio.findViewById(R.id.ambientContainer).performClick();
        assertFalse(storage.isAmbientAudioOn());
        assertEquals(0f, activity.playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier, 0f);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.ambientOff).getVisibility());

        MapBoxNavigationViewFragment map = (MapBoxNavigationViewFragment) activity.mapFragment;
        // The map's mute state is read first, not assumed, so the check holds whatever the stored
        // default is. A tap flips it, and storage keeps the inverse (map audio on means not
        // muted).
        boolean muted = map.isMapMuted;
        audio.findViewById(R.id.mapAudioContainer).performClick();
        assertEquals(!muted, map.isMapMuted);
        assertEquals(muted, storage.isMapAudioOn());
        assertEquals(muted ? View.INVISIBLE : View.VISIBLE, audio.findViewById(R.id.mapAudioOff).getVisibility());
        // R.id.button closes the audio dialog.
        audio.findViewById(R.id.button).performClick();
        assertFalse(audio.isShowing());

        // the next player starts with the ambient track off; outside navigation the voice row does nothing
        MapAndPlayerLauncher.close();
        // view_button opens the same path outside navigation; the stored ambient-off choice
        // carries over as a zero multiplier.
        activity = MapAndPlayerLauncher.press(R.id.view_button);
        assertFalse(activity.isNavigation);
        assertEquals(0f, activity.playerFragment.audioServiceBinder.volumeAudioAmbientMasterMultiplier, 0f);
        activity.findViewById(R.id.ambientAudioBtn).performClick();
        // Outside navigation a tap on the map-voice row leaves the stored value as it was.
        dialog().findViewById(R.id.mapAudioContainer).performClick();
        assertEquals(muted, storage.isMapAudioOn());
    }

    @Test
    public void audioDialogOpensBeforeTheAudioServiceIsBound() throws Exception {
        // the screen opens and the audio dialog with it while the audio service is not bound
        MapAndPlayerLauncher.home(1, 45.9562, 13.6081, "sasaki-start");
        // Declaring AudioService unbindable leaves playerFragment's binder null, so the dialog has
        // to work without it.
        shadowOf(MapAndPlayerLauncher.home.getApplication()).declareComponentUnbindable(new ComponentName(MapAndPlayerLauncher.home, AudioService.class));
        MapAndPlayerLauncher.home.findViewById(R.id.view_button).performClick();
        // Built from the intent the view button started and stored in the launcher's controller,
        // so the @After hook destroys it.
        MapAndPlayerLauncher.controller = Robolectric.buildActivity(MapAndPlayerActivity.class,
                shadowOf(MapAndPlayerLauncher.home).getNextStartedActivity()).setup();
        MapAndPlayerActivity activity = MapAndPlayerLauncher.controller.get();
        assertNull(activity.playerFragment.audioServiceBinder);
        activity.findViewById(R.id.ambientAudioBtn).performClick();
        Dialog audio = ShadowDialog.getLatestDialog();
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.ambientOff).getVisibility());
        // With no binder the ambient row's tap is not stored: isAmbientAudioOn stays true.
        audio.findViewById(R.id.ambientContainer).performClick();
        assertTrue(IsonzoXRApplication.getStorageData().isAmbientAudioOn());
    }
}
