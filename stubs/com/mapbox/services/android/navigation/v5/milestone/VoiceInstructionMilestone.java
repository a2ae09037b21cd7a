// Stand-in for the Mapbox Navigation SDK 0.42 (not served): the step's voice instruction to speak now.
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.api.directions.v5.models.VoiceInstructions;

public class VoiceInstructionMilestone extends Milestone {
    private final VoiceInstructions instructions;

    public VoiceInstructionMilestone(int identifier, VoiceInstructions instructions) {
        super(identifier);
        this.instructions = instructions;
    }

    public String getAnnouncement() {
        return instructions.announcement();
    }

    public String getSsmlAnnouncement() {
        return instructions.ssmlAnnouncement();
    }
}
