// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): the map's on-screen
// controls; it keeps whether the compass is enabled (nothing is drawn).
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
