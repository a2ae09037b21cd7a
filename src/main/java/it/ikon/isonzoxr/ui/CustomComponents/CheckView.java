/*
 * A button whose background switches between an enabled check drawable, tinted by a color set
 * through setTintColor, and an untinted disabled one each time its enabled state changes.
 */
package it.ikon.isonzoxr.ui.CustomComponents;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import it.ikon.isonzoxr.R;

public class CheckView extends AppCompatButton {

    /**
     * Holds a color resource id, not a color value; it starts at Color.TRANSPARENT, which is 0, so
     * backgrounds are left alone until setTintColor gives a nonzero id.
     */
    int tintColor = Color.TRANSPARENT;

    public void setTintColor(@ColorRes int colorId)
    {
        tintColor = colorId;
        // Re-applies the current enabled state so the new tint shows at once.
        setEnabled(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // With no tint set, only the enabled flag changes and the background stays as the layout
        // or style gave it.
        if(tintColor != Color.TRANSPARENT)
        {
            if(!enabled)
            {
                setBackgroundResource(R.drawable.download_check_disabled);
                setBackgroundTintList(ContextCompat.getColorStateList(getContext(), android.R.color.transparent));
            }
            else {
                setBackgroundResource(R.drawable.download_check);
                setBackgroundTintList(ContextCompat.getColorStateList(getContext(), tintColor));
            }
        }
    }


    public CheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CheckView(Context context) {
        this(context, null);
        init();
    }

    public CheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    private void init()
    {
    }
}
