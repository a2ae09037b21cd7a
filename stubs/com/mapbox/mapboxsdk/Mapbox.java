// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): the SDK entry point.
// It keeps the application context, the access token and the connectivity flag.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private static Boolean connected;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || accessToken != null && !accessToken.equals(instance.accessToken)) {
            instance = new Mapbox(context.getApplicationContext() != null ? context.getApplicationContext() : context, accessToken);
        }
        return instance;
    }

    public static synchronized String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }

    /** true or false forces the connectivity state; null goes back to the system's. */
    public static synchronized void setConnected(Boolean isConnected) {
        // The flag is only stored, and nothing here reads it; the SDK applies the forced state to
        // its network requests.
        connected = isConnected;
    }
}
