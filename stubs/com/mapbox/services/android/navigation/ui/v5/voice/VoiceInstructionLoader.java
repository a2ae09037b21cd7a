// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): loads spoken instructions from the voice service into a cache. The
// service is not reached from here: the loader only keeps its settings.
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.content.Context;

import okhttp3.Cache;

public class VoiceInstructionLoader {
    private final Context context;
    private final String accessToken;
    private final Cache cache;

    public VoiceInstructionLoader(Context context, String accessToken, Cache cache) {
        this.context = context;
        this.accessToken = accessToken;
        this.cache = cache;
    }
}
