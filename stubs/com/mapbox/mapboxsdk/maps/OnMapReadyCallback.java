// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): told when MapView's map is ready.
package com.mapbox.mapboxsdk.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull MapboxMap mapboxMap);
}
