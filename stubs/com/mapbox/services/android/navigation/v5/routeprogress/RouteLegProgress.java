// Stand-in for the Mapbox Navigation SDK 0.42 (not served): progress along the current leg (step index, meters).
package com.mapbox.services.android.navigation.v5.routeprogress;

import androidx.annotation.Nullable;

import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;

public class RouteLegProgress {
    private final RouteLeg leg;
    private final int stepIndex;
    private final double distanceRemaining;
    private final RouteStepProgress stepProgress;

    public RouteLegProgress(RouteLeg leg, int stepIndex, double distanceRemaining, RouteStepProgress stepProgress) {
        this.leg = leg;
        this.stepIndex = stepIndex;
        this.distanceRemaining = distanceRemaining;
        this.stepProgress = stepProgress;
    }

    public int stepIndex() {
        return stepIndex;
    }

    public LegStep currentStep() {
        return leg.steps().get(stepIndex);
    }

    @Nullable
    public LegStep upComingStep() {
        return stepIndex + 1 < leg.steps().size() ? leg.steps().get(stepIndex + 1) : null;
    }

    public double distanceRemaining() {
        return distanceRemaining;
    }

    public RouteStepProgress currentStepProgress() {
        return stepProgress;
    }
}
