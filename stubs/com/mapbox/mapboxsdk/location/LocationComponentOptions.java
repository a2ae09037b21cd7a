// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): how the user's location is
// drawn (accuracy circle alpha and colour, foreground drawable); kept, not drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

public class LocationComponentOptions {
    private final float accuracyAlpha;
    private final int accuracyColor;
    private final int foregroundDrawable;

    private LocationComponentOptions(Builder builder) {
        accuracyAlpha = builder.accuracyAlpha;
        accuracyColor = builder.accuracyColor;
        foregroundDrawable = builder.foregroundDrawable;
    }

    @NonNull
    public static Builder builder(@NonNull Context context) {
        return new Builder();
    }

    public float accuracyAlpha() {
        return accuracyAlpha;
    }

    @ColorInt
    public int accuracyColor() {
        return accuracyColor;
    }

    @DrawableRes
    public int foregroundDrawable() {
        return foregroundDrawable;
    }

    public static class Builder {
        private float accuracyAlpha = 0.15f;
        private int accuracyColor = 0xFF4A90E2;
        /**
         * Defaults to 0, no drawable; the SDK's builder takes all its defaults from its location
         * component style, which gives a user icon.
         */
        private int foregroundDrawable;

        public Builder accuracyAlpha(float alpha) {
            accuracyAlpha = alpha;
            return this;
        }

        public Builder accuracyColor(@ColorInt int color) {
            accuracyColor = color;
            return this;
        }

        public Builder foregroundDrawable(@DrawableRes int drawable) {
            foregroundDrawable = drawable;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
