/*
 * Keeps the one custom view the page shows, together with its callback. onShowCustomView adds the
 * view over the decor view, and onHideCustomView removes it and tells the page through the
 * callback.
 */
package it.ikon.isonzoxr.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import it.ikon.isonzoxr.BaseActivity;

/**
 * Shows a page's full-screen content (e.g. a video in a tip) over the whole activity, immersive
 * like the screens, and takes it away when the page leaves full screen.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private final Activity activity;
    private View customView;
    private CustomViewCallback customViewCallback;

    public CustomWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show first hides the current view, so only one custom view is ever attached.
        if (customView != null) {
            onHideCustomView();
        }
        customView = view;
        customViewCallback = callback;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(customView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The decor view gets the same immersive flags as the screens, so system bars stay hidden
        // over the content.
        decorView.setSystemUiVisibility(BaseActivity.ui_flags);
    }

    @Override
    public void onHideCustomView() {
        // Returning here means the callback is only called for a view that was actually shown.
        if (customView == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        // Called after removing the view so the page can leave full screen.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}
