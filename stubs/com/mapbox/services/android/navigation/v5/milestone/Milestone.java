// Stand-in for the Mapbox Navigation SDK 0.42 (not served): something that happens along the route, reported to MilestoneEventListeners.
package com.mapbox.services.android.navigation.v5.milestone;

public abstract class Milestone {
    private final int identifier;

    protected Milestone(int identifier) {
        this.identifier = identifier;
    }

    public int getIdentifier() {
        return identifier;
    }
}
