// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): the maneuver arrow; it keeps the driving side, maneuver type and
// modifier it is given (nothing is drawn).
package com.mapbox.services.android.navigation.ui.v5.instruction.maneuver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ManeuverView extends View {
    private String drivingSide;
    private String maneuverType;
    private String maneuverModifier;

    public ManeuverView(Context context) {
        super(context);
    }

    public ManeuverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManeuverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrivingSide(String drivingSide) {
        this.drivingSide = drivingSide;
        invalidate();
    }

    public void setManeuverTypeAndModifier(String maneuverType, String maneuverModifier) {
        this.maneuverType = maneuverType;
        this.maneuverModifier = maneuverModifier;
        invalidate();
    }

    public String getDrivingSide() {
        return drivingSide;
    }

    public String getManeuverType() {
        return maneuverType;
    }

    public String getManeuverModifier() {
        return maneuverModifier;
    }
}
