// Stand-in for the Mapbox Navigation SDK 0.42 (not served): told of each milestone reached, with its instruction text.
package com.mapbox.services.android.navigation.v5.milestone;

import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

public interface MilestoneEventListener {
    void onMilestoneEvent(RouteProgress routeProgress, String instruction, Milestone milestone);
}
