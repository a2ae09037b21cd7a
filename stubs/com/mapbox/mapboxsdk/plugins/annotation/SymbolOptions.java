// Stand-in for the Mapbox annotation plugin of Maps SDK 9 (a renderer that cannot run here): what a
// new Symbol is made of (position, icon image id, size and offset, custom data, draggable).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private Float iconSize = 1f;
    private Float[] iconOffset = {0f, 0f};
    private JsonElement data;
    private boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconSize(Float iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public SymbolOptions withIconOffset(Float[] iconOffset) {
        this.iconOffset = iconOffset;
        return this;
    }

    public SymbolOptions withData(JsonElement data) {
        this.data = data;
        return this;
    }

    public SymbolOptions withDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    Symbol build(long id) {
        if (latLng == null) throw new IllegalStateException("SymbolOptions need a LatLng");
        // Unlike the plugin, this stub does not pass the draggable flag to the Symbol; there,
        // build sets it on the new Symbol.
        return new Symbol(id, latLng, iconImage, iconSize, iconOffset, data);
    }
}
