// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): a style layer. It keeps its
// id, its source id and its properties by name (visibility is "visible" until set).
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(@NonNull String id, @Nullable String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(@NonNull PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value);
    }

    /** The property of that name, or null when it was never set. */
    @Nullable
    public PropertyValue<?> getProperty(@NonNull String name) {
        return properties.get(name);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> visibility = properties.get("visibility");
        return visibility != null ? (PropertyValue<String>) visibility : new PropertyValue<>("visibility", Property.VISIBLE);
    }
}
