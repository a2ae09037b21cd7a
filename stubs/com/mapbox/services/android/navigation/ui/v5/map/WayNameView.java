// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): shows the name of the road the user
// is on (NavigationView sets it from the current step).
package com.mapbox.services.android.navigation.ui.v5.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class WayNameView extends TextView {
    public WayNameView(Context context) {
        super(context);
    }

    public WayNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateWayNameText(String wayName) {
        setText(wayName);
    }
}
