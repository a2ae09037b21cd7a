// Stand-in for the Mapbox Navigation SDK 0.42 (not served): a new step has begun; the instruction is its maneuver's.
package com.mapbox.services.android.navigation.v5.milestone;

public class StepMilestone extends Milestone {
    private final String instruction;

    public StepMilestone(int identifier, String instruction) {
        super(identifier);
        this.instruction = instruction;
    }

    public String getInstruction() {
        return instruction;
    }
}
