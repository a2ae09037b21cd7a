/*
 * Wraps one Android MediaPlayer so Unity can load, play, pause and stop a single media source and
 * be told of its state changes. Looping, volume and autoplay are kept in fields and applied again
 * inside prepare() after the player is reset. The player's prepared, completion and error
 * callbacks, and play, stop and pause, each forward an event by UnitySendMessage to the node set
 * through setUnityCallbackNodeName. No event is sent while that name is null or empty. Calls go
 * setPath, prepare, then play, either directly or through autoplay once preparation ends, and
 * release() must come last because it drops the player.
 */
package world.juicy.vtmediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/*
Basic usage:
- new VTMediaPlayer(context)
- setPath()
- prepare()
- play()
 */

public class VTMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Becomes null in release(); every method that uses it depends on release() not having been
     * called yet.
     */
    private MediaPlayer player;
    /**
     * Read only in onPrepared, where true makes play() run as soon as preparation completes.
     */
    private boolean autoStart = false;
    private boolean looping = false;
    /**
     * getVolume returns this field rather than asking the player, so setVolume must keep the two
     * in step.
     */
    private float volumeLevel = 1.0f;
    private String unityListenerNodeName = "";
    private String path = null;
    private Context context;

    /**
     * Registers this object for all three player callbacks, so readiness, completion and errors
     * reach the handlers below.
     */
    public VTMediaPlayer(Context contxt) {
        context = contxt;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        setVolume(1.0f);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
    }

    public void setUnityCallbackNodeName(String nodeName){
        unityListenerNodeName = nodeName;
        Log.i("VTMediaPlayer", "unityListenerNodeName --> " + unityListenerNodeName);
    }

    public void setLooping(boolean val) {
        looping = val;
        player.setLooping(looping);
    }

    /**
     * Reads the live player rather than the looping field.
     */
    public boolean getLooping() {
        return player.isLooping();
    }

    public void setAutoplay(boolean val) {
        autoStart = val;
    }

    public boolean getAutoplay() {
        return autoStart;
    }

    public void setVolume(float val) {
        player.setVolume(val, val);
        volumeLevel = val;
    }

    public float getVolume() {
        return volumeLevel;
    }

    /**
     * Has no effect until the next prepare(), which parses the string as a Uri.
     */
    public void setPath(String val) {
        path = val;
    }

    public String getPath() {
        return path;
    }

    public boolean isPlaying() { return player.isPlaying(); }

    /**
     * Returns before loading ends; onPrepared or onError reports the result later. An empty path
     * only logs, and Unity gets no event.
     */
    public void prepare() {
        Log.i("VTMediaPlayer", "prepare");

        if(path == null || path.length() == 0) {
            Log.e("VTMediaPlayer", "prepare error: path is null or empty");
            return;
        }

        Uri uri = Uri.parse(path);
        if(uri == null) {
            Log.e("VTMediaPlayer", "prepare error: uri is null or empty");
            return;
        }

        try {
            // Returns the player to idle so a new source can be set even after an earlier prepare;
            // looping and volume are then set again.
            player.reset();
            player.setLooping(looping);
            setVolume(volumeLevel);

            player.setDataSource(context, uri);
            player.prepareAsync();

        } catch (Exception e) {
            Log.e("VTMediaPlayer", "prepare error: " + e.getMessage());
            // The player reports nothing for a source it could not take, so Unity is told here.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void play() {
        Log.i("VTMediaPlayer", "play");

        // Sends onPlaying straight after start(), without waiting for any confirmation from the
        // player.
        player.start();
        onPlaying();
    }

    public void stop() {
        // Acts only while playing, so a paused player is not stopped and no onStopped is sent.
        // After a stop, prepare() must run again before play().
        if(player.isPlaying()) {
            Log.i("VTMediaPlayer", "stop");
            player.stop();
            onStopped();
        }
    }

    public void pause() {
        if(player.isPlaying()) {
            Log.i("VTMediaPlayer", "pause");
            player.pause();
            onPaused();
        }
    }

    /**
     * The null check makes a second call do nothing.
     */
    public void release() {
        if(player != null) {
            Log.i("VTMediaPlayer", "release");
            player.release();

            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i("VTMediaPlayer", "oncompletion");

        if (unityListenerNodeName != null && unityListenerNodeName.length() > 0) {
            UnityPlayer.UnitySendMessage(unityListenerNodeName, "onCompletion", "");
        }
    }

    /**
     * Known codes become names and other codes their decimal text, joined with no separator: what
     * 5 and extra -7 send "5-7" to Unity.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String stringWhat = "";
        String stringExtra = "";

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                stringWhat = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                stringWhat = "MEDIA_ERROR_SERVER_DIED";
                break;
            default:
                stringWhat += what;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                stringExtra = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                stringExtra = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                stringExtra = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                stringExtra = "MEDIA_ERROR_TIMED_OUT";
                break;
            default:
                stringExtra += extra;
        }

        Log.e("VTMediaPlayer", "onerror what:" + stringWhat + " extra:" + stringExtra);

        if (unityListenerNodeName != null && unityListenerNodeName.length() > 0) {
            UnityPlayer.UnitySendMessage(unityListenerNodeName, "onError", stringWhat + stringExtra);
        }

        // When the player itself calls this, false means the error is not handled, so MediaPlayer
        // then calls onCompletion as well.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i("VTMediaPlayer", "onprepared " + path);

        // Autoplay runs before onPrepared is sent, so Unity receives onPlaying first.
        if (autoStart) {
            Log.i("VTMediaPlayer", "trying to play file " + path);
            play();
        }

        if (unityListenerNodeName != null && unityListenerNodeName.length() > 0) {
            UnityPlayer.UnitySendMessage(unityListenerNodeName, "onPrepared", "");
        }
    }

    /**
     * Public like onStopped and onPaused, but it only sends the Unity event and does not change
     * the player.
     */
    public void onPlaying() {
        Log.i("VTMediaPlayer", "onplaying()");

        if (unityListenerNodeName != null && unityListenerNodeName.length() > 0) {
            UnityPlayer.UnitySendMessage(unityListenerNodeName, "onPlaying", "");
        }
    }

    public void onStopped() {
        if (unityListenerNodeName != null && unityListenerNodeName.length() > 0) {
            UnityPlayer.UnitySendMessage(unityListenerNodeName, "onStopped", "");
        }
    }

    public void onPaused() {
        if (unityListenerNodeName != null && unityListenerNodeName.length() > 0) {
            UnityPlayer.UnitySendMessage(unityListenerNodeName, "onPaused", "");
        }
    }

}
