// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): the box that holds a set
// of positions, made with its Builder (at least two positions, as in the SDK).
package com.mapbox.mapboxsdk.geometry;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    @NonNull
    @Override
    public String toString() {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder include(@NonNull LatLng latLng) {
            points.add(latLng);
            return this;
        }

        public LatLngBounds build() {
            if (points.size() < 2) {
                // This throws IllegalStateException, where the SDK throws its own
                // InvalidLatLngBoundsException.
                throw new IllegalStateException("Cannot create a LatLngBounds from " + points.size() + " items");
            }
            double north = -90, south = 90, east = -Double.MAX_VALUE, west = Double.MAX_VALUE;
            for (LatLng p : points) {
                north = Math.max(north, p.getLatitude());
                south = Math.min(south, p.getLatitude());
                east = Math.max(east, p.getLongitude());
                west = Math.min(west, p.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
