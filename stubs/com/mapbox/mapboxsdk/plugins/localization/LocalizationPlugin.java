// Stand-in for the Mapbox localization plugin of Maps SDK 9 (a renderer that cannot run here): sets
// the labels of the style's symbol layers to the device language, turning the "name" field in each
// text-field ("{name}" or ["get", "name"], any "name_xx" too) into "name_<language>".
package com.mapbox.mapboxsdk.plugins.localization;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Locale;

public final class LocalizationPlugin {
    private final Style style;

    public LocalizationPlugin(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @NonNull Style style) {
        this.style = style;
    }

    public void matchMapLanguageWithDeviceDefault() {
        String field = "name_" + Locale.getDefault().getLanguage();
        // This stub rewrites every symbol layer, whatever its source, unlike the plugin, which
        // changes only layers drawn from Mapbox Streets sources.
        for (Layer layer : style.getLayers()) {
            PropertyValue<?> textField = layer.getProperty("text-field");
            if (!(layer instanceof SymbolLayer) || textField == null || textField.value == null) continue;
            Object value = textField.value;
            if (value instanceof String) {
                value = ((String) value).replaceAll("\\{name(_[A-Za-z-]+)?\\}", "{" + field + "}");
            } else if (value instanceof JSONArray) {
                try {
                    value = new JSONArray(value.toString()
                            .replaceAll("\\[\"get\",\"name(_[A-Za-z-]+)?\"\\]", "[\"get\",\"" + field + "\"]"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            layer.setProperties(new PropertyValue<>("text-field", value));
        }
    }
}
