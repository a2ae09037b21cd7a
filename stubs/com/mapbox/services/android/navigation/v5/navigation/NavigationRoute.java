// Stand-in for the Mapbox Navigation SDK 0.42 (not served): the Directions request builder. Routes here are made offline by the app,
// so the builder only keeps what it is given.
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;

import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class NavigationRoute {
    private NavigationRoute() {
    }

    /**
     * The context is ignored; the SDK's builder reads its default language and voice units from
     * it.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private String accessToken;
        private String profile;
        private Boolean continueStraight;
        private Boolean alternatives;
        private String[] annotations;
        private Locale language;
        private String voiceUnits;
        private Boolean enableRefresh;
        private Point origin;
        private Point destination;
        private final List<Point> waypoints = new ArrayList<>();

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        public Builder continueStraight(boolean continueStraight) {
            this.continueStraight = continueStraight;
            return this;
        }

        public Builder alternatives(Boolean alternatives) {
            this.alternatives = alternatives;
            return this;
        }

        public Builder annotations(String... annotations) {
            this.annotations = annotations;
            return this;
        }

        public Builder language(Locale language) {
            this.language = language;
            return this;
        }

        public Builder voiceUnits(String voiceUnits) {
            this.voiceUnits = voiceUnits;
            return this;
        }

        public Builder enableRefresh(Boolean enableRefresh) {
            this.enableRefresh = enableRefresh;
            return this;
        }

        public Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public Builder addWaypoint(Point waypoint) {
            waypoints.add(waypoint);
            return this;
        }
    }
}
