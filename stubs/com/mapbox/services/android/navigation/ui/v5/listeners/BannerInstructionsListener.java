// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): may change a banner instruction before it is shown; null drops it.
package com.mapbox.services.android.navigation.ui.v5.listeners;

import com.mapbox.api.directions.v5.models.BannerInstructions;

public interface BannerInstructionsListener {
    BannerInstructions willDisplay(BannerInstructions instructions);
}
