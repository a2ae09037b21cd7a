// Stand-in for the Mapbox annotation plugin of Maps SDK 9 (a renderer that cannot run here): keeps
// symbols made from SymbolOptions, puts them in the style as a GeoJSON source with a symbol layer
// (below the given layer), and on a map click passes the topmost symbol under the tap (its icon's
// size, else 12 dp around its position) to the click listeners, which consumes the click.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SymbolManager {
    private static int managers;

    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final Style style;
    private final GeoJsonSource source;
    private final SymbolLayer layer;
    private final Map<Long, Symbol> symbols = new LinkedHashMap<>();
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private long nextId;

    public SymbolManager(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @NonNull Style style) {
        this(mapView, mapboxMap, style, null);
    }

    public SymbolManager(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @NonNull Style style,
                         @Nullable String belowLayerId) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.style = style;
        int number = managers++;
        source = new GeoJsonSource("mapbox-android-symbol-source-" + number);
        layer = new SymbolLayer("mapbox-android-symbol-layer-" + number, source.getId());
        style.addSource(source);
        if (belowLayerId != null) {
            style.addLayerBelow(layer, belowLayerId);
        } else {
            style.addLayer(layer);
        }
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    public Symbol create(@NonNull SymbolOptions options) {
        Symbol symbol = options.build(nextId++);
        symbols.put(symbol.getId(), symbol);
        updateSource();
        return symbol;
    }

    public void update(@NonNull Symbol symbol) {
        if (symbols.containsKey(symbol.getId())) {
            symbols.put(symbol.getId(), symbol);
            updateSource();
        }
    }

    public void delete(@NonNull Symbol symbol) {
        if (symbols.remove(symbol.getId()) != null) updateSource();
    }

    public void deleteAll() {
        symbols.clear();
        updateSource();
    }

    @NonNull
    public LongSparseArray<Symbol> getAnnotations() {
        LongSparseArray<Symbol> copy = new LongSparseArray<>();
        for (Symbol symbol : symbols.values()) copy.put(symbol.getId(), symbol);
        return copy;
    }

    public void addClickListener(@NonNull OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void setIconAllowOverlap(Boolean value) {
        layer.setProperties(PropertyFactory.iconAllowOverlap(value));
    }

    public void setTextAllowOverlap(Boolean value) {
        layer.setProperties(PropertyFactory.textAllowOverlap(value));
    }

    /**
     * Only the id, icon image, icon size and custom data are written into each feature here.
     * Mapbox's plugin writes every data-driven property that a symbol sets, the icon offset among
     * them.
     */
    private void updateSource() {
        List<Feature> features = new ArrayList<>();
        for (Symbol symbol : symbols.values()) {
            JsonObject properties = new JsonObject();
            properties.addProperty("id", symbol.getId());
            properties.addProperty("icon-image", symbol.getIconImage());
            properties.addProperty("icon-size", symbol.getIconSize());
            if (symbol.getData() != null) properties.add("custom_data", symbol.getData());
            LatLng position = symbol.getLatLng();
            features.add(Feature.fromGeometry(Point.fromLngLat(position.getLongitude(), position.getLatitude()), properties));
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }

    /**
     * In this stub a tap hits a symbol when it falls in a box around the symbol's screen point,
     * and symbols are checked from the last created to the first. Mapbox's plugin instead asks the
     * map for the rendered features of its layer under the tap. For example, a 24 px wide icon at
     * icon-size 1.5 gives a half-width of 18 px, and a symbol with no loaded image gives 12 dp
     * each way.
     */
    private boolean onMapClick(@NonNull LatLng point) {
        if (clickListeners.isEmpty() || mapboxMap.getStyle() != style) return false;
        PointF tap = mapboxMap.getProjection().toScreenLocation(point);
        float density = mapView.getResources().getDisplayMetrics().density;
        List<Symbol> topFirst = new ArrayList<>(symbols.values());
        for (int i = topFirst.size() - 1; i >= 0; i--) {
            Symbol symbol = topFirst.get(i);
            float size = symbol.getIconSize() != null ? symbol.getIconSize() : 1f;
            PointF at = mapboxMap.getProjection().toScreenLocation(symbol.getLatLng());
            Float[] offset = symbol.getIconOffset();
            if (offset != null && offset.length == 2) {
                at.offset(offset[0] * size * density, offset[1] * size * density);
            }
            Bitmap image = symbol.getIconImage() == null ? null : style.getImage(symbol.getIconImage());
            float halfWidth = image != null ? image.getWidth() * size / 2 : 12 * density;
            float halfHeight = image != null ? image.getHeight() * size / 2 : 12 * density;
            if (Math.abs(tap.x - at.x) <= halfWidth && Math.abs(tap.y - at.y) <= halfHeight) {
                for (OnSymbolClickListener listener : new ArrayList<>(clickListeners)) {
                    listener.onAnnotationClick(symbol);
                }
                return true;
            }
        }
        return false;
    }
}
