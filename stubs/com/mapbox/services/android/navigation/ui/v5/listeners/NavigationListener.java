// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): told when navigation runs, is cancelled by the user or finishes.
package com.mapbox.services.android.navigation.ui.v5.listeners;

public interface NavigationListener {
    void onCancelNavigation();

    void onNavigationFinished();

    void onNavigationRunning();
}
