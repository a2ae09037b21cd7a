// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): a symbol (icon/text) layer over a source.
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

public class SymbolLayer extends Layer {
    public SymbolLayer(@NonNull String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    @NonNull
    public SymbolLayer withProperties(@NonNull PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
