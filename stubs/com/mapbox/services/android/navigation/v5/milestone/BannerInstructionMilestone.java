// Stand-in for the Mapbox Navigation SDK 0.42 (not served): the step's banner instruction to show now.
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.api.directions.v5.models.BannerInstructions;

public class BannerInstructionMilestone extends Milestone {
    private final BannerInstructions instructions;

    public BannerInstructionMilestone(int identifier, BannerInstructions instructions) {
        super(identifier);
        this.instructions = instructions;
    }

    public BannerInstructions getBannerInstructions() {
        return instructions;
    }
}
