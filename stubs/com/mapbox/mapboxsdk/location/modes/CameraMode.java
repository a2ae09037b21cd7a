// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): how the LocationComponent
// moves the camera: NONE leaves it, TRACKING keeps it on the user's location.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    public static final int NONE = 8;
    public static final int TRACKING = 24;

    private CameraMode() {
    }
}
