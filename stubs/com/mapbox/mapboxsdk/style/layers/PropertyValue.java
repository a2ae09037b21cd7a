// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): one layer property, a name
// (as in the style specification, e.g. "line-width") and its value.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(@NonNull String name, T value) {
        this.name = name;
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return name + ": " + value;
    }
}
