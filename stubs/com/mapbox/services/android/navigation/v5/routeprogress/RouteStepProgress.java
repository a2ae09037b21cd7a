// Stand-in for the Mapbox Navigation SDK 0.42 (not served): progress along the current step (meters).
package com.mapbox.services.android.navigation.v5.routeprogress;

public class RouteStepProgress {
    private final double stepLength;
    private final double distanceRemaining;

    public RouteStepProgress(double stepLength, double distanceRemaining) {
        this.stepLength = stepLength;
        this.distanceRemaining = distanceRemaining;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }

    public double distanceTraveled() {
        return Math.max(0, stepLength - distanceRemaining);
    }
}
