// Stand-in for the Mapbox navigator (native library of Navigation SDK 0.42, not served): a location
// fix as the navigator reports it (position, time, bearing when known).
package com.mapbox.navigator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Point;

import java.util.Date;

public class FixLocation {
    private final Point coordinate;
    private final Date time;
    private final Float bearing;

    public FixLocation(@NonNull Point coordinate, @NonNull Date time, @Nullable Float bearing) {
        this.coordinate = coordinate;
        this.time = time;
        this.bearing = bearing;
    }

    @NonNull
    public Point getCoordinate() {
        return coordinate;
    }

    @NonNull
    public Date getTime() {
        return time;
    }

    @Nullable
    public Float getBearing() {
        return bearing;
    }
}
