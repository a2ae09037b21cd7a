// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): the map of a NavigationView.
package com.mapbox.services.android.navigation.ui.v5.map;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public class NavigationMapboxMap {
    private final MapboxMap mapboxMap;

    public NavigationMapboxMap(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    @NonNull
    public MapboxMap retrieveMap() {
        return mapboxMap;
    }
}
