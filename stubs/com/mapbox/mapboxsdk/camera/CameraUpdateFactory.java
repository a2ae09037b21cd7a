// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): makes CameraUpdates.
// newLatLngBounds frames the box in the map's viewport less the padding
// (MapboxMap.getCameraForLatLngBounds).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> map.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding});
    }
}
