// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): the speech player. Speech is a device: this player plays nothing, it
// logs each announcement it is given.
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.util.Log;

public class NavigationSpeechPlayer {
    private static final String TAG = "NavigationSpeechPlayer";

    private final SpeechPlayerProvider speechPlayerProvider;

    public NavigationSpeechPlayer(SpeechPlayerProvider speechPlayerProvider) {
        this.speechPlayerProvider = speechPlayerProvider;
    }

    /**
     * Only logs the text; the SDK's player speaks it, by voice service or text-to-speech.
     */
    public void play(SpeechAnnouncement announcement) {
        if (announcement == null) return;
        Log.i(TAG, "[" + speechPlayerProvider.getLanguage() + "] " + announcement.announcement());
    }

    /** Called when the user leaves the route. */
    public void onOffRoute() {
        Log.i(TAG, "off route");
    }

    public void onDestroy() {
        Log.i(TAG, "destroyed");
    }
}
