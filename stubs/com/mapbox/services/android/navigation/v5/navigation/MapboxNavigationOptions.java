// Stand-in for the Mapbox Navigation SDK 0.42 (not served): navigation settings (milestones, leg auto-increment, off-route
// thresholds in meters). Faster-route detection, route refresh and debug logging have nothing to
// act on here: their builder calls are taken and dropped.
package com.mapbox.services.android.navigation.v5.navigation;

public class MapboxNavigationOptions {
    private final boolean defaultMilestonesEnabled;
    private final boolean enableAutoIncrementLegIndex;
    private final float offRouteThreshold;
    private final float offRouteThresholdWhenNearIntersection;
    private final float intersectionRadiusForOffRouteDetection;

    private MapboxNavigationOptions(Builder builder) {
        defaultMilestonesEnabled = builder.defaultMilestonesEnabled;
        enableAutoIncrementLegIndex = builder.enableAutoIncrementLegIndex;
        offRouteThreshold = builder.offRouteThreshold;
        offRouteThresholdWhenNearIntersection = builder.offRouteThresholdWhenNearIntersection;
        intersectionRadiusForOffRouteDetection = builder.intersectionRadiusForOffRouteDetection;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean defaultMilestonesEnabled() {
        return defaultMilestonesEnabled;
    }

    public boolean enableAutoIncrementLegIndex() {
        return enableAutoIncrementLegIndex;
    }

    public float offRouteThreshold() {
        return offRouteThreshold;
    }

    public float offRouteThresholdWhenNearIntersection() {
        return offRouteThresholdWhenNearIntersection;
    }

    public float intersectionRadiusForOffRouteDetection() {
        return intersectionRadiusForOffRouteDetection;
    }

    public static class Builder {
        private boolean defaultMilestonesEnabled = true;
        private boolean enableAutoIncrementLegIndex = true;
        private float offRouteThreshold = 50;
        private float offRouteThresholdWhenNearIntersection = 20;
        private float intersectionRadiusForOffRouteDetection = 40;

        public Builder defaultMilestonesEnabled(boolean value) {
            defaultMilestonesEnabled = value;
            return this;
        }

        public Builder enableAutoIncrementLegIndex(boolean value) {
            enableAutoIncrementLegIndex = value;
            return this;
        }

        /**
         * The flag is dropped and the built options have no getter for it. The SDK's
         * MapboxNavigationOptions keeps it and reads it back with enableFasterRouteDetection().
         * The same holds for enableRefreshRoute and isDebugLoggingEnabled below.
         */
        public Builder enableFasterRouteDetection(boolean value) {
            return this;
        }

        public Builder enableRefreshRoute(boolean value) {
            return this;
        }

        public Builder isDebugLoggingEnabled(boolean value) {
            return this;
        }

        public Builder offRouteThreshold(float meters) {
            offRouteThreshold = meters;
            return this;
        }

        public Builder offRouteThresholdWhenNearIntersection(float meters) {
            offRouteThresholdWhenNearIntersection = meters;
            return this;
        }

        public Builder intersectionRadiusForOffRouteDetection(float meters) {
            intersectionRadiusForOffRouteDetection = meters;
            return this;
        }

        public MapboxNavigationOptions build() {
            return new MapboxNavigationOptions(this);
        }
    }
}
