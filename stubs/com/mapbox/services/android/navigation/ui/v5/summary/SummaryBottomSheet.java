// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): the bottom sheet of NavigationView
// (it holds the cancel button).
package com.mapbox.services.android.navigation.ui.v5.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SummaryBottomSheet extends LinearLayout {
    public SummaryBottomSheet(Context context) {
        super(context);
    }

    public SummaryBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
