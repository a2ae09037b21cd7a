// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): what NavigationView.startNavigation runs: the route, the listeners, the
// navigation options, the speech player, and whether to replay the route instead of following
// the device.
package com.mapbox.services.android.navigation.ui.v5;

import androidx.annotation.Nullable;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.services.android.navigation.ui.v5.listeners.BannerInstructionsListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.InstructionListListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.NavigationListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.RouteListener;
import com.mapbox.services.android.navigation.ui.v5.listeners.SpeechAnnouncementListener;
import com.mapbox.services.android.navigation.ui.v5.voice.NavigationSpeechPlayer;
import com.mapbox.services.android.navigation.v5.milestone.MilestoneEventListener;
import com.mapbox.services.android.navigation.v5.navigation.MapboxNavigationOptions;
import com.mapbox.services.android.navigation.v5.routeprogress.ProgressChangeListener;

public class NavigationViewOptions {
    private final Builder b;

    private NavigationViewOptions(Builder builder) {
        // Built options keep the live builder here, so later builder calls change options already
        // built, unlike the UI SDK, whose build copies the values into an immutable object.
        b = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public DirectionsRoute directionsRoute() {
        return b.directionsRoute;
    }

    @Nullable public NavigationListener navigationListener() {
        return b.navigationListener;
    }

    @Nullable public ProgressChangeListener progressChangeListener() {
        return b.progressChangeListener;
    }

    @Nullable public RouteListener routeListener() {
        return b.routeListener;
    }

    @Nullable public MilestoneEventListener milestoneEventListener() {
        return b.milestoneEventListener;
    }

    @Nullable public SpeechAnnouncementListener speechAnnouncementListener() {
        return b.speechAnnouncementListener;
    }

    @Nullable public BannerInstructionsListener bannerInstructionsListener() {
        return b.bannerInstructionsListener;
    }

    @Nullable public InstructionListListener instructionListListener() {
        return b.instructionListListener;
    }

    public MapboxNavigationOptions navigationOptions() {
        return b.navigationOptions;
    }

    @Nullable public NavigationSpeechPlayer speechPlayer() {
        return b.speechPlayer;
    }

    public boolean shouldSimulateRoute() {
        return b.shouldSimulateRoute;
    }

    public static class Builder {
        private DirectionsRoute directionsRoute;
        private NavigationListener navigationListener;
        private ProgressChangeListener progressChangeListener;
        private RouteListener routeListener;
        private MilestoneEventListener milestoneEventListener;
        private SpeechAnnouncementListener speechAnnouncementListener;
        private BannerInstructionsListener bannerInstructionsListener;
        private InstructionListListener instructionListListener;
        private MapboxNavigationOptions navigationOptions = MapboxNavigationOptions.builder().build();
        private NavigationSpeechPlayer speechPlayer;
        private boolean shouldSimulateRoute;

        public Builder directionsRoute(DirectionsRoute route) {
            directionsRoute = route;
            return this;
        }

        public Builder navigationListener(NavigationListener listener) {
            navigationListener = listener;
            return this;
        }

        public Builder progressChangeListener(ProgressChangeListener listener) {
            progressChangeListener = listener;
            return this;
        }

        public Builder routeListener(RouteListener listener) {
            routeListener = listener;
            return this;
        }

        public Builder milestoneEventListener(MilestoneEventListener listener) {
            milestoneEventListener = listener;
            return this;
        }

        public Builder speechAnnouncementListener(SpeechAnnouncementListener listener) {
            speechAnnouncementListener = listener;
            return this;
        }

        public Builder bannerInstructionsListener(BannerInstructionsListener listener) {
            bannerInstructionsListener = listener;
            return this;
        }

        public Builder instructionListListener(InstructionListListener listener) {
            instructionListListener = listener;
            return this;
        }

        public Builder navigationOptions(MapboxNavigationOptions options) {
            navigationOptions = options;
            return this;
        }

        public Builder speechPlayer(NavigationSpeechPlayer player) {
            speechPlayer = player;
            return this;
        }

        public Builder shouldSimulateRoute(boolean simulate) {
            shouldSimulateRoute = simulate;
            return this;
        }

        public NavigationViewOptions build() {
            if (directionsRoute == null) throw new IllegalStateException("Missing required property: directionsRoute");
            return new NavigationViewOptions(this);
        }
    }
}
