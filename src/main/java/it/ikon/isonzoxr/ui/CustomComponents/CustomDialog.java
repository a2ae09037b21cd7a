/*
 * Builds a full-width dialog with a transparent window background from one layout holding a title,
 * a message and two buttons. The constructors chain: the three-argument one inflates and binds the
 * views and sets both texts, and each longer one calls a shorter one and then reveals the positive
 * button, the negative button, or replaces the message with a plain string. A button given a null
 * listener in a constructor dismisses the dialog when clicked. The setters and getters work on the
 * bound views, so they can change listeners, texts or tint after construction and before show.
 */
package it.ikon.isonzoxr.ui.CustomComponents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.R;

public class CustomDialog extends Dialog {

    private View contentView;

    private TextView titleTV;
    private TextView messageTV;
    private Button positiveButton;
    private Button negativeButton;

    public CustomDialog(@NonNull Context context, int title, int message) {
        super(context);
        // Inflated with no parent, so the root's layout params are not applied; the window width
        // is set below instead.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_layout, null);
        setContentView(contentView);
        // Must run before the texts are set, since it fills the view fields used next.
        bindViews();
        // Title and message are string resource ids, loaded by setText(int).
        titleTV.setText(title);
        messageTV.setText(message);

        // Copies the current window attributes and changes only the width, so the dialog spans the
        // screen width and keeps every other window setting.
        WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
        lp1.copyFrom(getWindow().getAttributes());
        lp1.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp1);
        // Removes the default window background so only the inflated layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public CustomDialog(@NonNull Context context, int title, String message, View.OnClickListener positiveBTonClickListener) {
        // Chains with R.string.empty so the resource-id path can run, then the given string
        // replaces the message below.
        this(context, title, R.string.empty, positiveBTonClickListener);
        positiveButton.setVisibility(View.VISIBLE);
        messageTV.setText(message);
    }

    public CustomDialog(@NonNull Context context, int title, int message, View.OnClickListener positiveBTonClickListener) {
        this(context, title, message);
        positiveButton.setVisibility(View.VISIBLE);
        // A null listener falls back to a click handler that just dismisses the dialog.
        if (positiveBTonClickListener != null)
            positiveButton.setOnClickListener(positiveBTonClickListener);
        else positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public CustomDialog(@NonNull Context context, int title, int message, View.OnClickListener positiveBTonClickListener, View.OnClickListener negativeBTonClickListener) {
        this(context, title, message, positiveBTonClickListener);
        negativeButton.setVisibility(View.VISIBLE);
        if (negativeBTonClickListener != null)
            negativeButton.setOnClickListener(negativeBTonClickListener);
        else negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Unlike the constructors, this sets the listener as given, with no dismiss fallback for null.
     */
    public void setPositiveButtonOnClickListener(View.OnClickListener positiveBTonClickListener)
    {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(positiveBTonClickListener);
    }

    public void setNegativeButtonOnClickListener(View.OnClickListener negativeButtonTonClickListener)
    {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(negativeButtonTonClickListener);
    }

    /**
     * colorId is a color resource id; it tints the positive button background and the title text,
     * while the negative button keeps its look.
     */
    public void setDialogTint(int colorId)
    {
        positiveButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), colorId));
        titleTV.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    public void setButtonText(String text)
    {
        positiveButton.setText(text);
    }

    /**
     * Same as setButtonText; both change only the positive button.
     */
    public void setPositiveButtonText(String text)
    {
        setButtonText(text);
    }

    public void setNegativeButtonText(String text)
    {
        negativeButton.setText(text);
    }

    private void bindViews() {
        titleTV = contentView.findViewById(R.id.title);
        messageTV = contentView.findViewById(R.id.message);
        positiveButton = contentView.findViewById(R.id.positive_button);
        negativeButton = contentView.findViewById(R.id.negative_button);
    }

    public Button getPositiveButton()
    {
        return positiveButton;
    }
    public Button getNegativeButton()
    {
        return negativeButton;
    }

    @Override
    public void show() {
        // The window is kept non-focusable while it is first shown, and its decor view takes
        // BaseActivity.ui_flags before it is added; the flag is cleared once shown so the dialog
        // can take focus and input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().getDecorView().setSystemUiVisibility(BaseActivity.ui_flags);
        super.show();
        // The transparent background is applied again after the window is shown.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }
}
