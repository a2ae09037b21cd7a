// Stand-in for the Mapbox Navigation SDK 0.42 (not served): a milestone about the whole route, with its instruction.
package com.mapbox.services.android.navigation.v5.milestone;

public class RouteMilestone extends Milestone {
    private final String instruction;

    public RouteMilestone(int identifier, String instruction) {
        super(identifier);
        this.instruction = instruction;
    }

    public String getInstruction() {
        return instruction;
    }
}
