// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): a camera change, turned
// into the new camera position for a given map (its current camera and viewport).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
