// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): what the LocationComponent
// is activated with: the loaded style and the drawing options.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
    private final Style style;
    private final LocationComponentOptions locationComponentOptions;

    private LocationComponentActivationOptions(Builder builder) {
        style = builder.style;
        locationComponentOptions = builder.locationComponentOptions;
    }

    @NonNull
    public static Builder builder(@NonNull Context context, @NonNull Style fullyLoadedMapStyle) {
        // The context argument is dropped in this stub, unlike Mapbox's builder, which keeps it
        // for building the location component.
        return new Builder(fullyLoadedMapStyle);
    }

    @NonNull
    public Style style() {
        return style;
    }

    @Nullable
    public LocationComponentOptions locationComponentOptions() {
        return locationComponentOptions;
    }

    public static class Builder {
        private final Style style;
        private LocationComponentOptions locationComponentOptions;

        Builder(Style style) {
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            locationComponentOptions = options;
            return this;
        }

        public LocationComponentActivationOptions build() {
            if (!style.isFullyLoaded()) {
                throw new IllegalArgumentException("Style in LocationComponentActivationOptions isn't fully loaded");
            }
            return new LocationComponentActivationOptions(this);
        }
    }
}
