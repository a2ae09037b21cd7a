// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): told when the instruction list is shown or hidden (a click on InstructionView toggles it).
package com.mapbox.services.android.navigation.ui.v5.listeners;

public interface InstructionListListener {
    void onInstructionListVisibilityChanged(boolean visible);
}
