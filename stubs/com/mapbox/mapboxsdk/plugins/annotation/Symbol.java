// Stand-in for the Mapbox annotation plugin of Maps SDK 9 (a renderer that cannot run here): one
// symbol of a SymbolManager. Changes show once SymbolManager.update is called with it.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {
    private final long id;
    private final LatLng latLng;
    private String iconImage;
    private final Float iconSize;
    private final Float[] iconOffset;
    private final JsonElement data;

    Symbol(long id, LatLng latLng, String iconImage, Float iconSize, Float[] iconOffset, JsonElement data) {
        this.id = id;
        this.latLng = latLng;
        this.iconImage = iconImage;
        this.iconSize = iconSize;
        this.iconOffset = iconOffset;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public Float getIconSize() {
        return iconSize;
    }

    public Float[] getIconOffset() {
        return iconOffset;
    }

    public JsonElement getData() {
        return data;
    }
}
