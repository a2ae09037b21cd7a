// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): told when NavigationView's map and navigation are ready.
package com.mapbox.services.android.navigation.ui.v5;

public interface OnNavigationReadyCallback {
    void onNavigationReady(boolean isRunning);
}
