/*
 * A rounded button with centred, single-line, auto-sized text, whose background tint switches
 * between a fixed disabled color and its own tint on each enabled change. The tint starts from the
 * background tint given by the style or XML and can be replaced through setTintColor.
 */
package it.ikon.isonzoxr.ui.CustomComponents;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import it.ikon.isonzoxr.R;

public class CustomRoundedButton extends AppCompatButton {

    /**
     * Holds a resolved color value; init overwrites this default. -1 is also the int value of
     * Color.WHITE, so a white tint is handled the same as no tint and the current tint is left in
     * place when enabled.
     */
    int tintColor = Color.WHITE;

    public void setTintColor(int colorId)
    {
        // colorId is a color resource id, resolved to a color value here.
        tintColor = ContextCompat.getColor(getContext(), colorId);
        setEnabled(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        if(!enabled)
        {
            // Disabled buttons always take disabled_button_bg, whatever tintColor holds.
            setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.disabled_button_bg));
        }
        else if(tintColor != -1)
        {
            setBackgroundTintList(ColorStateList.valueOf(tintColor));
        }
    }


    public CustomRoundedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomRoundedButton(Context context) {
        this(context, null);
        init();
    }

    public CustomRoundedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    private void init()
    {
        // The starting tint comes from the background tint given by the style or XML attributes;
        // without one it is -1.
        tintColor = getBackgroundTintList() != null ? getBackgroundTintList().getDefaultColor() : -1;
        setGravity(Gravity.CENTER);
        // Text shrinks to fit, from 16 dp down to 10 dp in 1 dp steps.
        setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
        setLines(1);
    }
}
