/*
 * Robolectric tests that drive VTMediaPlayer through prepare, play, pause and stop against
 * ShadowMediaPlayer, and check the order of the messages recorded in the static UnityPlayer.SENT
 * list of [node, method, argument] arrays. Each test idles the main looper so the prepared
 * callback arrives before the asserts. sentMethods checks that every message went to "AudioNode"
 * and keeps only the method names.
 */
package world.juicy.vtmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VTMediaPlayerTest {

    private static final String PATH = "file:///sdcard/virtours/tours/7/audio.wav";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // SENT is static and outlives each test, so without clearing it an earlier test's messages
        // would shift the indices and counts asserted below.
        UnityPlayer.SENT.clear();
        DataSource source = DataSource.toDataSource(context, Uri.parse(PATH));
        // MediaInfo(1000, 0) gives the source a 1000 ms duration and no preparation delay, built
        // from the same Uri the player is given so the shadow matches it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private List<String> sentMethods() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.SENT) {
            assertEquals("AudioNode", message[0]);
            methods.add(message[1]);
        }
        return methods;
    }

    @Test
    public void playbackSendsEachStateToUnity() {
        VTMediaPlayer player = new VTMediaPlayer(context);
        player.setUnityCallbackNodeName("AudioNode");
        player.setLooping(true);
        player.setPath(PATH);
        player.prepare();
        // Preparation completes through the main looper, so onPrepared is only sent once it is
        // idled.
        ShadowLooper.idleMainLooper();

        player.play();
        assertTrue(player.isPlaying());
        assertTrue(player.getLooping());
        // The second pause and the second stop must send nothing: the expected list holds one
        // onPaused and one onStopped.
        player.pause();
        player.pause();
        player.play();
        player.stop();
        assertFalse(player.isPlaying());
        player.stop();

        assertEquals(List.of("onPrepared", "onPlaying", "onPaused", "onPlaying", "onStopped"), sentMethods());
    }

    @Test
    public void autoplayStartsBeforeOnPrepared() {
        VTMediaPlayer player = new VTMediaPlayer(context);
        player.setUnityCallbackNodeName("AudioNode");
        player.setAutoplay(true);
        player.setPath(PATH);
        player.prepare();
        ShadowLooper.idleMainLooper();

        assertTrue(player.isPlaying());
        // With autoplay the player starts before reporting onPrepared, so onPlaying is recorded
        // first.
        assertEquals(List.of("onPlaying", "onPrepared"), sentMethods());
    }

    @Test
    public void aPathThatCannotBeReadSendsOnError() {
        VTMediaPlayer player = new VTMediaPlayer(context);
        player.setUnityCallbackNodeName("AudioNode");
        String missing = "file:///sdcard/virtours/tours/7/missing.wav";
        // what the device's player throws for a file that is not there
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(missing)), new IOException("setDataSource failed."));
        player.setPath(missing);
        player.prepare();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("onError"), sentMethods());
    }

    @Test
    public void errorsAreNamedAndSilentWithoutNode() {
        VTMediaPlayer player = new VTMediaPlayer(context);
        player.setUnityCallbackNodeName("AudioNode");
        // 100 and -1004 are the framework's MEDIA_ERROR_SERVER_DIED and MEDIA_ERROR_IO, sent
        // joined with no separator; onError returns false.
        assertFalse(player.onError(null, 100, -1004));
        player.onError(null, 200, -5);
        assertEquals("MEDIA_ERROR_SERVER_DIEDMEDIA_ERROR_IO", UnityPlayer.SENT.get(0)[2]);
        // Codes with no name are sent as their numbers joined, 200 and -5 giving "200-5".
        assertEquals("200-5", UnityPlayer.SENT.get(1)[2]);

        // No callback node name is set, so neither preparing nor onCompletion adds a message and
        // SENT still holds the two errors.
        VTMediaPlayer silent = new VTMediaPlayer(context);
        silent.setPath("");
        silent.prepare();
        silent.onCompletion(null);
        assertEquals(2, UnityPlayer.SENT.size());
    }
}
