// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): the instruction banner on top of NavigationView. A click on it shows
// or hides the instruction list, which is reported to its InstructionListListener.
package com.mapbox.services.android.navigation.ui.v5.instruction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mapbox.services.android.navigation.ui.v5.listeners.InstructionListListener;

public class InstructionView extends LinearLayout {
    private InstructionListListener instructionListListener;
    private boolean listShown;

    public InstructionView(Context context) {
        this(context, null);
    }

    public InstructionView(Context context, AttributeSet attrs) {
        // Inflates nothing, so nothing shows; the SDK's banner shows the maneuver, distance and
        // instruction text.
        super(context, attrs);
        setOrientation(VERTICAL);
        setOnClickListener(view -> {
            listShown = !listShown;
            if (instructionListListener != null) instructionListListener.onInstructionListVisibilityChanged(listShown);
        });
    }

    public void setInstructionListListener(InstructionListListener listener) {
        instructionListListener = listener;
    }
}
