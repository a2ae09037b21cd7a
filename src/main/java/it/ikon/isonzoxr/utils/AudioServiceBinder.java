/*
 * Drives two MediaPlayers for clients bound through AudioService: a main player for guide audio
 * and a looping ambient player whose volume is faded on a timer. startAudio creates the main
 * player lazily and stopAudio releases it, and its play and pause events are reported through
 * OnAudioStatusChanged. Each main-audio step also moves the ambient track: starting or resuming
 * fades it out, while pausing or stopping fades it back in. AmbientFaderRunnable computes the
 * fades and reposts itself on a Handler every 20 ms until the curve settles. AmbientAudioStart
 * must run first, since it creates that Handler and runnable.
 */
package it.ikon.isonzoxr.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.text.TextUtils;

import it.ikon.isonzoxr.models.AudioTourWrapper;

import java.util.Date;

public class AudioServiceBinder extends Binder {
    private Uri audioFileUri = null;
    /**
     * Empty by default, which makes startAudio read from audioFileUri with the context instead; a
     * non-empty value takes precedence over the URI.
     */
    private String audioFileUrl = "";
    /**
     * Only consulted on the URL path of startAudio, where it selects the music stream type.
     */
    private boolean streamAudio = false;
    private MediaPlayer audioPlayer = null;
    /**
     * Separate looping background track, faded rather than paused while the main audio plays.
     */
    private MediaPlayer audioAmbientPlayer = null;
    private OnAudioCompletedListener onAudioCompletedListener = null;
    private OnAudioStatusChanged onAudioStatusChanged = null;
    private Context context = null;
    private Handler audioProgressUpdateHandler = null;

    public final int UPDATE_AUDIO_PROGRESS_BAR = 1;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getAudioFileUrl() {
        return audioFileUrl;
    }

    public void setAudioFileUrl(String audioFileUrl) {
        this.audioFileUrl = audioFileUrl;
    }

    public boolean isStreamAudio() {
        return streamAudio;
    }

    public void setStreamAudio(boolean streamAudio) {
        this.streamAudio = streamAudio;
    }

    public Uri getAudioFileUri() {
        return audioFileUri;
    }

    public void setAudioFileUri(Uri audioFileUri) {
        this.audioFileUri = audioFileUri;
    }

    public Handler getAudioProgressUpdateHandler() {
        return audioProgressUpdateHandler;
    }

    public void setAudioProgressUpdateHandler(Handler audioProgressUpdateHandler) {
        this.audioProgressUpdateHandler = audioProgressUpdateHandler;
    }

    public void setOnAudioCompletedListener(OnAudioCompletedListener onAudioCompletedListener) {
        this.onAudioCompletedListener = onAudioCompletedListener;
    }

    public void setOnAudioStatusChanged(OnAudioStatusChanged onAudioStatusChanged) {
        this.onAudioStatusChanged = onAudioStatusChanged;
    }

    /**
     * Plays the current source from offset ms. Preparation is asynchronous, so the call returns
     * before playback begins; ms of 0 plays from the start without seeking.
     */
    public void startAudio(final int ms){
        try {
            // The player and its completion listener are made once and reused; on completion,
            // onPause is reported before onAudioCompleted.
            if (audioPlayer == null) {
                audioPlayer = new MediaPlayer();
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (onAudioStatusChanged != null)
                            onAudioStatusChanged.onPause();
                        if (onAudioCompletedListener != null)
                            onAudioCompletedListener.onAudioCompleted();
                    }
                });
            }
            // Reset returns a reused player to the idle state, which setDataSource requires;
            // without it a second call would fail on a player that is already prepared.
            audioPlayer.reset();

            if (!TextUtils.isEmpty(getAudioFileUrl())) {
                if (isStreamAudio()){
                    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                audioPlayer.setDataSource(getAudioFileUrl());
            }
            else {
                audioPlayer.setDataSource(getContext(), getAudioFileUri());
            }

            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (mediaPlayer != null) {
                        // Seeking happens before start so playback begins at the requested offset,
                        // e.g. ms 15000 begins 15 seconds in.
                        if ( ms != 0 ) audioPlayer.seekTo(ms);
                        if (onAudioStatusChanged != null)
                            onAudioStatusChanged.onPlay();
                        mediaPlayer.start();
                    }
                }
            });

            audioPlayer.prepareAsync();

            // Ducks the ambient track as soon as preparation is requested, not when sound starts;
            // an exception above skips this step and leaves the ambient volume unchanged.
            AmbientAudioFadeOut();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing before startAudio or after stopAudio, since the player is null then.
     */
    public void seekTo(int ms)
    {
        if ( audioPlayer != null ) {
            audioPlayer.seekTo(ms);
        }
    }

    /**
     * Restarts a paused player without preparing it again; the ambient fade-out runs even when no
     * player exists.
     */
    public void resumeAudio(){
        if (audioPlayer != null) {
            if (onAudioStatusChanged != null)
                onAudioStatusChanged.onPlay();
            audioPlayer.start();
        }

        AmbientAudioFadeOut();

    }

    /**
     * Pausing keeps the player and its position, so resumeAudio can continue from there, while the
     * ambient track fades back in.
     */
    public void pauseAudio(){
        if (audioPlayer != null) {
            if (onAudioStatusChanged != null)
                onAudioStatusChanged.onPause();
            audioPlayer.pause();
        }

        AmbientAudioFadeIn();
    }

    public void stopAudio(){
        if (audioPlayer != null) {
            if (onAudioStatusChanged != null)
                onAudioStatusChanged.onPause();
            audioPlayer.stop();
            // After release the field is null, so the next startAudio builds a fresh player and
            // listener.
            destroyAudioPlayer();
        }

        AmbientAudioFadeIn();
    }

    private void destroyAudioPlayer(){
        if(audioPlayer != null) {
            // Listeners hear onPause here only when the player was still sounding before release.
            if(audioPlayer.isPlaying()) {
                if (onAudioStatusChanged != null)
                    onAudioStatusChanged.onPause();
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Milliseconds; 0 when no player exists, which also makes getAudioProgress report 0.
     */
    public int getCurrentAudioPosition(){
        if (audioPlayer != null)
            return audioPlayer.getCurrentPosition();
        return 0;
    }

    public int getTotalAudioDuration(){
        if ( audioPlayer != null )
            return audioPlayer.getDuration();
        return 0;
    }

    /**
     * Percentage from 0 to 100, e.g. position 30000 of 120000 ms gives 25.0; a duration of 0 or
     * less yields 0 instead of dividing.
     */
    public float getAudioProgress(){
        float audioPos = (float)getCurrentAudioPosition();
        float audioDur = (float)getTotalAudioDuration();
        float progress = 0.0f;
        if (audioDur > 0)
            progress = (audioPos * 100.0f) / audioDur ;
        return progress;
    }

    // Handler that drives the ambient audio volume fades
    private Handler _handlerAmbientAudioFader;

    /**
     * Timing uses wall-clock milliseconds: a fade-out lasts decayTimeFadeOut after
     * ambientFadeOutTime, and a fade-in rises over decayTimeFadeIn ending at ambientFadeInTime.
     */
    private class AmbientFaderRunnable implements Runnable {
        long millisecsDelay = 20;
        /**
         * Half the long range puts both events far away so no fade is active by default, while
         * keeping currentTime minus either value from overflowing.
         */
        public long ambientFadeInTime = Long.MIN_VALUE / 2, ambientFadeOutTime = Long.MAX_VALUE / 2,
                decayTimeFadeOut = 750l, decayTimeFadeIn = 2500l;
        public float volumeStart = 0.0f, volumeTarget = 0.0f, volumeCurrent = 0.0f;

        public boolean isAmbientFaderRunning = false;

        /**
         * True only inside the 750 ms window after a fade-out began and while the runner is still
         * scheduled.
         */
        public boolean IsFadeOutRunning ()
        {
            long currenTime = new Date().getTime();
            long fadeOutTimeDiff = (currenTime - ambientFadeOutTime);
            return ( fadeOutTimeDiff >= 0 ) && ( fadeOutTimeDiff <= decayTimeFadeOut ) && isAmbientFaderRunning ;
        }

        @Override
        public void run() {
            long currenTime = new Date().getTime();

            double fadeOutTimeDiff = (currenTime - ambientFadeOutTime);
            double fadeInTimeDiff = (currenTime - ambientFadeInTime);

            double vOut = 0.0, vIn = 0.0;

            // Outside a fade, vOut is 1 before the fade-out time and 0 once its window ends, and
            // vIn is 1 once the fade-in end is less than 2500 ms away or already past, else 0.
            vOut = ( fadeOutTimeDiff < decayTimeFadeOut ) ? 1.0 : 0.0 ;
            vIn = ( fadeInTimeDiff > -decayTimeFadeIn ) ? 1.0 : 0.0 ;

            // fade out in progress
            if ( ( fadeOutTimeDiff > 0 ) && ( fadeOutTimeDiff < decayTimeFadeOut ) ) {
                // quadratic decay
                vOut = Math.pow( 1.0 - fadeOutTimeDiff / decayTimeFadeOut, 2.0);
            }

            // fade in in progress
            if ( ( fadeInTimeDiff > -decayTimeFadeIn ) && ( fadeInTimeDiff < 0 ) ) {
                // quadratic rise
                vIn =  Math.pow( ( fadeInTimeDiff / decayTimeFadeIn ) + 1.0, 2.0 );
            }

            // Example: 375 ms into a fade-out gives vOut = (1 - 375/750)^2 = 0.25, so a start
            // volume of 0.8 drops to 0.2; 1250 ms before the fade-in end gives vIn = (1 -
            // 1250/2500)^2 = 0.25 of the target. Taking the larger term lets the rising curve win
            // over the falling one.
            volumeCurrent = (float) Math.max( vOut * volumeStart, vIn * volumeTarget );

            // Applied on every tick, including the last, so the settled level is written before
            // rescheduling stops.
            UpdateVolume();

            // fade out in progress
            if ( ((fadeOutTimeDiff >= 0) && (fadeOutTimeDiff < decayTimeFadeOut) ) ||
                    // fade in pending or in progress
                    fadeInTimeDiff < 0 )
            {
                // Reposts every 20 ms while a fade-out is inside its window or a fade-in has not
                // reached its end time, including the wait before a delayed fade-in starts.
                isAmbientFaderRunning = true;
                _handlerAmbientAudioFader.postDelayed(this, millisecsDelay);
            } else {
                isAmbientFaderRunning = false;
            }

        }

        /**
         * Scales the fade level by the two master factors, e.g. 1.0 x 0.5 x 1.0 sets both channels
         * to 0.5; needs a non-null ambient player.
         */
        public void UpdateVolume()
        {
            audioAmbientPlayer.setVolume(volumeCurrent * volumeAudioAmbientMaster * volumeAudioAmbientMasterMultiplier, volumeCurrent * volumeAudioAmbientMaster * volumeAudioAmbientMasterMultiplier);
        }
    }

    // Runnable that computes and applies the ambient audio fade volume
    private AmbientFaderRunnable _ambientAudioFaderRunnable = null;

    /**
     * Master level and multiplier apply on top of the fade; after changing them,
     * UpdateAmbientAudioVolume applies them again without starting a fade.
     */
    public float volumeAudioAmbientMaster = 0.5f;
    public float volumeAudioAmbientMasterMultiplier = 1.0f;
    /**
     * Stops and frees the ambient player; does nothing if none exists.
     */
    public void AmbientAudioStop()
    {
        if ( audioAmbientPlayer == null )
            return;

        audioAmbientPlayer.stop();
        // Released with its pending fade steps; the next AmbientAudioStart builds a new player.
        if (_handlerAmbientAudioFader != null)
            _handlerAmbientAudioFader.removeCallbacksAndMessages(null);
        audioAmbientPlayer.release();
        audioAmbientPlayer = null;
    }

    /**
     * Loads the file path as a looping ambient track and, once it is prepared, starts it at volume
     * 0 and fades it in. A null wrapper leaves everything unchanged.
     */
    public void AmbientAudioStart(AudioTourWrapper audioTourWrapper)
    {
        if (audioTourWrapper == null)
            return;

        // An existing player is reset to idle so a new data source can be set on it.
        if (audioAmbientPlayer == null) {
            audioAmbientPlayer = new MediaPlayer();
        } else {
            audioAmbientPlayer.reset();
        }
        try {
            audioAmbientPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioAmbientPlayer.setDataSource(audioTourWrapper.getFilePath());
        }catch (Exception e)
        {
            // A track that cannot be opened is not prepared: prepareAsync would throw on a player
            // with no source.
            return;
        }

        audioAmbientPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (mediaPlayer != null) {
                    // Starting silent avoids a burst at full level before the first fade tick sets
                    // the volume.
                    audioAmbientPlayer.setVolume(0, 0);
                    audioAmbientPlayer.setLooping(true);
                    audioAmbientPlayer.start();
                    AmbientAudioFadeIn();
                }
            }
        });
        audioAmbientPlayer.prepareAsync();

        // Initialize fade handlers
        if (_handlerAmbientAudioFader == null)
            _handlerAmbientAudioFader = new Handler();
        if (_ambientAudioFaderRunnable == null)
            _ambientAudioFaderRunnable = new AmbientFaderRunnable();
        // Clears fade steps left from a previous track. The no-argument Handler binds to the
        // calling thread's Looper, so this method must be called on a thread that has one.
        _handlerAmbientAudioFader.removeCallbacksAndMessages(null);
    }

    /**
     * Applies the current fade level again after master volume changes; skipped while the ambient
     * track is not playing.
     */
    public void UpdateAmbientAudioVolume()
    {
        if ( audioAmbientPlayer != null && audioAmbientPlayer.isPlaying() )
            if( _ambientAudioFaderRunnable != null ){
                _ambientAudioFaderRunnable.UpdateVolume();
            }
    }

    /**
     * True while the ambient track plays and the last fade target set is above zero.
     */
    public boolean IsAmbientAudioActive()
    {
        return ( audioAmbientPlayer != null && audioAmbientPlayer.isPlaying() &&
                ( _ambientAudioFaderRunnable != null && _ambientAudioFaderRunnable.volumeTarget > 0) );
    }

    /**
     * Each fade entry point is ignored unless the ambient track is playing and the runnable
     * exists. Pending ticks are removed first so only one fade loop runs, and volumeStart captures
     * the current level so the fade continues from where the previous one left off. Moving
     * ambientFadeInTime far into the past keeps vIn at 1, but volumeTarget 0 zeroes that term.
     */
    public void AmbientAudioFadeOut()
    {
        if (audioAmbientPlayer != null && audioAmbientPlayer.isPlaying() && _ambientAudioFaderRunnable != null) {
            _handlerAmbientAudioFader.removeCallbacksAndMessages ( null );
            _ambientAudioFaderRunnable.volumeStart = _ambientAudioFaderRunnable.volumeCurrent;
            _ambientAudioFaderRunnable.volumeTarget = 0.0f;
            _ambientAudioFaderRunnable.ambientFadeOutTime = new Date().getTime();
            _ambientAudioFaderRunnable.ambientFadeInTime = Long.MIN_VALUE / 2;
            _ambientAudioFaderRunnable.run() ;
        }
    }

    /**
     * Sets the fade-in end 2500 ms ahead, so the rise starts now and reaches volumeTarget 1 at
     * that end; ambientFadeOutTime is left as is, and the max in run keeps the higher of the two
     * curves.
     */
    public void AmbientAudioFadeIn()
    {
        if (audioAmbientPlayer != null && audioAmbientPlayer.isPlaying() && _ambientAudioFaderRunnable != null) {
            _handlerAmbientAudioFader.removeCallbacksAndMessages ( null );
            _ambientAudioFaderRunnable.volumeStart = _ambientAudioFaderRunnable.volumeCurrent;
            _ambientAudioFaderRunnable.volumeTarget = 1.0f;
            _ambientAudioFaderRunnable.ambientFadeInTime = new Date().getTime() + _ambientAudioFaderRunnable.decayTimeFadeIn;
            _ambientAudioFaderRunnable.run() ;
        }
    }

    /**
     * Fades out over 750 ms now and stays silent, then rises over the last 2500 ms before now +
     * millisecsDelayFadeIn toward the current volumeTarget. With a 5000 ms delay the rise runs
     * from 2500 to 5000 ms; a delay under 2500 ms starts the rise during the fade-out.
     */
    public void AmbientAudioFadeOutIn(long millisecsDelayFadeIn)
    {
        // Fade the ambient audio out now and back in after the given delay
        if (audioAmbientPlayer != null && audioAmbientPlayer.isPlaying() && _ambientAudioFaderRunnable != null) {
            _handlerAmbientAudioFader.removeCallbacksAndMessages ( null );
            _ambientAudioFaderRunnable.volumeStart = _ambientAudioFaderRunnable.volumeCurrent;
            _ambientAudioFaderRunnable.ambientFadeOutTime = new Date().getTime();
            _ambientAudioFaderRunnable.ambientFadeInTime = _ambientAudioFaderRunnable.ambientFadeOutTime + millisecsDelayFadeIn;
            _ambientAudioFaderRunnable.run() ;
        }
    }

    public boolean AmbientAudioIsActive()
    {
        return ( audioAmbientPlayer != null && audioAmbientPlayer.isPlaying() &&
                ( _ambientAudioFaderRunnable != null && _ambientAudioFaderRunnable.volumeTarget > 0) );
    }

    /**
     * speech must be non-null; a 30-character text gives 30 x 100 + 2000 = 5000 ms before the
     * ambient track is fully back.
     */
    public void AmbientAudioFadeOnSpeech(String speech)
    {
        // Lower the ambient audio for a time depending on the speech length
        long speechDuration = (long) speech.length() * 100l + 2000l; // ~100 msec for each character + 2 sec
        AmbientAudioFadeOutIn(speechDuration);
    }

    /**
     * Fired when the main track ends on its own, after OnAudioStatusChanged.onPause.
     */
    public interface OnAudioCompletedListener {
        public void onAudioCompleted();
    }

    /**
     * onPlay fires just before playback starts; onPause fires on pause, stop and natural
     * completion.
     */
    public interface OnAudioStatusChanged {
        public void onPlay();
        public void onPause();
    }
}
