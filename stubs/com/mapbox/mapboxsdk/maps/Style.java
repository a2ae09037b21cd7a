// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): a map style. It keeps the
// images, sources and layers by id (layers in drawing order, bottom first). A style made from JSON
// starts with the sources and layers that the JSON declares; MapboxMap.setStyle loads it on the
// main looper and then reports it fully loaded.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyValue;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private static final String TAG = "Mbgl-Style";

    private final Map<String, Bitmap> images = new LinkedHashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    boolean fullyLoaded;

    /** Parses the style JSON; throws JSONException when it is not a style. */
    Style(@NonNull Builder builder) throws JSONException {
        if (builder.json == null) return;
        JSONObject root = new JSONObject(builder.json);
        JSONObject jsonSources = root.optJSONObject("sources");
        if (jsonSources != null) {
            for (Iterator<String> ids = jsonSources.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject source = jsonSources.getJSONObject(id);
                if ("geojson".equals(source.optString("type"))) {
                    GeoJsonSource geoJsonSource = new GeoJsonSource(id);
                    Object data = source.opt("data");
                    // Only inline GeoJSON objects are read; data given as a URL string leaves the
                    // source empty here, whereas the SDK fetches it.
                    if (data instanceof JSONObject) geoJsonSource.setGeoJson(data.toString());
                    sources.put(id, geoJsonSource);
                } else {
                    sources.put(id, new Source(id) { });
                }
            }
        }
        JSONArray jsonLayers = root.optJSONArray("layers");
        for (int i = 0; jsonLayers != null && i < jsonLayers.length(); i++) {
            JSONObject layer = jsonLayers.getJSONObject(i);
            String id = layer.getString("id");
            String sourceId = layer.optString("source", null);
            Layer parsed;
            switch (layer.optString("type")) {
                case "line": parsed = new LineLayer(id, sourceId); break;
                case "symbol": parsed = new SymbolLayer(id, sourceId); break;
                // Only line and symbol layers get their own classes here; any other type, such as
                // fill or circle, becomes a plain Layer, where the SDK gives the matching layer
                // class.
                default: parsed = new Layer(id, sourceId) { }; break;
            }
            for (String group : new String[] {"layout", "paint"}) {
                JSONObject properties = layer.optJSONObject(group);
                for (Iterator<String> names = properties == null ? null : properties.keys(); names != null && names.hasNext(); ) {
                    String name = names.next();
                    parsed.setProperties(new PropertyValue<>(name, properties.get(name)));
                }
            }
            layers.add(parsed);
        }
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void addImage(@NonNull String name, @NonNull Bitmap image, boolean sdf) {
        // The sdf flag is ignored here; the SDK uses it to mark the image as a signed distance
        // field, so that icon-color can tint it.
        images.put(name, image);
    }

    @Nullable
    public Bitmap getImage(@NonNull String name) {
        return images.get(name);
    }

    public void addSource(@NonNull Source source) {
        if (sources.containsKey(source.getId())) {
            // A duplicate id throws IllegalStateException in this stub, while the SDK throws
            // CannotAddSourceException.
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    @Nullable
    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Source> T getSourceAs(@NonNull String id) {
        return (T) sources.get(id);
    }

    public void addLayer(@NonNull Layer layer) {
        addLayerAt(layer, layers.size());
    }

    /** Adds the layer just below the named one; when that layer is missing it goes on top. */
    public void addLayerBelow(@NonNull Layer layer, @NonNull String below) {
        int index = indexOf(below);
        if (index < 0) {
            Log.w(TAG, "addLayerBelow: no layer " + below + ", adding " + layer.getId() + " on top");
            index = layers.size();
        }
        addLayerAt(layer, index);
    }

    private void addLayerAt(Layer layer, int index) {
        if (indexOf(layer.getId()) >= 0) {
            // A duplicate id throws IllegalStateException in this stub, while the SDK throws
            // CannotAddLayerException.
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    @Nullable
    public Layer getLayer(@NonNull String id) {
        int index = indexOf(id);
        return index < 0 ? null : layers.get(index);
    }

    /** Layers in drawing order, the bottom one first. */
    @NonNull
    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(@NonNull String id) {
        int index = indexOf(id);
        if (index < 0) return false;
        layers.remove(index);
        return true;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(@NonNull Style style);
    }

    public static class Builder {
        private String json;

        public Builder fromJson(@NonNull String styleJson) {
            this.json = styleJson;
            return this;
        }
    }
}
