// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): the map of a MapView. It
// keeps the camera (moves are applied at once, easing included, and reported to the camera-move
// listeners), the zoom limits, the style (loaded on the main looper), the map click listeners
// (performMapClick runs them, as a tap on the MapView does), the projection, the UiSettings and the
// LocationComponent. queryRenderedFeatures hit-tests the GeoJSON features of the visible layers
// in screen pixels.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {
    private static final String TAG = "Mbgl-MapboxMap";

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent;
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> pendingStyleCallbacks = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.locationComponent = new LocationComponent(mapView.getContext(), this);
    }

    // camera

    @NonNull
    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Values left unset in the position (-1, or a null target) keep the current ones. */
    public void setCameraPosition(@NonNull CameraPosition position) {
        LatLng target = position.target != null ? position.target : camera.target;
        double zoom = position.zoom >= 0 ? position.zoom : camera.zoom;
        double tilt = position.tilt >= 0 ? position.tilt : camera.tilt;
        double bearing = position.bearing >= 0 ? position.bearing % 360 : camera.bearing;
        camera = new CameraPosition(target, Math.max(minZoom, Math.min(maxZoom, zoom)), tilt, bearing);
        // Camera-move listeners hear one call per change here; the SDK calls them again and again
        // while the camera is moving.
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
    }

    public void moveCamera(@NonNull CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    /** Eases to the new camera; the stand-in does not animate, so it arrives at once. */
    public void easeCamera(@NonNull CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /** The camera that shows the bounds inside the viewport less the padding (left, top, right, bottom). */
    @NonNull
    public CameraPosition getCameraForLatLngBounds(@NonNull LatLngBounds bounds, @NonNull int[] padding) {
        double[] nw = Projection.world(new LatLng(bounds.getLatNorth(), bounds.getLonWest()), 0, density());
        double[] se = Projection.world(new LatLng(bounds.getLatSouth(), bounds.getLonEast()), 0, density());
        double width = Math.max(viewportWidth() - padding[0] - padding[2], 1);
        double height = Math.max(viewportHeight() - padding[1] - padding[3], 1);
        double spanX = Math.max(se[0] - nw[0], 1e-12);
        double spanY = Math.max(se[1] - nw[1], 1e-12);
        double zoom = Math.log(Math.min(width / spanX, height / spanY)) / Math.log(2);
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        // centre of the padded area, moved back to the view's centre at that zoom
        double scale = Math.pow(2, zoom);
        double cx = (nw[0] + se[0]) / 2 * scale + (padding[2] - padding[0]) / 2.0;
        double cy = (nw[1] + se[1]) / 2 * scale + (padding[3] - padding[1]) / 2.0;
        return new CameraPosition(Projection.unworld(cx, cy, zoom, density()), zoom, 0, 0);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        if (camera.zoom > maxZoom) setCameraPosition(new CameraPosition(null, maxZoom, -1, -1));
    }

    @NonNull
    public Projection getProjection() {
        return projection;
    }

    @NonNull
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // style

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    /** Loads the style on the main looper, then calls back; a style JSON that cannot be read never loads. */
    public void setStyle(Style.Builder builder, @Nullable Style.OnStyleLoaded callback) {
        final Style loading;
        try {
            loading = new Style(builder);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load the style: " + e);
            style = null;
            return;
        }
        style = loading;
        mainHandler.post(() -> {
            if (style != loading || mapView.isDestroyed()) return;
            loading.fullyLoaded = true;
            mapView.onStyleLoaded();
            if (callback != null) callback.onStyleLoaded(loading);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(pendingStyleCallbacks);
            pendingStyleCallbacks.clear();
            for (Style.OnStyleLoaded pending : waiting) pending.onStyleLoaded(loading);
        });
    }

    /** The style when fully loaded, else null. */
    @Nullable
    public Style getStyle() {
        return style != null && style.fullyLoaded ? style : null;
    }

    /** Calls back now when the style is loaded, else once it is. */
    public void getStyle(@NonNull Style.OnStyleLoaded callback) {
        if (style != null && style.fullyLoaded) {
            callback.onStyleLoaded(style);
        } else {
            pendingStyleCallbacks.add(callback);
        }
    }

    // listeners

    public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(@NonNull OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /** A click on the map at that position: the listeners run in order until one consumes it. */
    public boolean performMapClick(@NonNull LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) return true;
        }
        return false;
    }

    @NonNull
    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    // rendered features

    /** GeoJSON features of the named visible layers (all layers when none is named) that touch the box. */
    @NonNull
    public List<Feature> queryRenderedFeatures(@NonNull RectF box, @Nullable String... layerIds) {
        List<Feature> found = new ArrayList<>();
        Style current = getStyle();
        if (current == null) return found;
        List<Layer> layers = new ArrayList<>();
        if (layerIds == null || layerIds.length == 0) {
            layers.addAll(current.getLayers());
            Collections.reverse(layers);
        } else {
            for (String id : layerIds) {
                Layer layer = current.getLayer(id);
                if (layer != null) layers.add(layer);
            }
        }
        for (Layer layer : layers) {
            if (Property.NONE.equals(layer.getVisibility().value)) continue;
            Source source = layer.getSourceId() == null ? null : current.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).getFeatureCollection().features()) {
                // A feature counts only where its bare geometry meets the box in screen pixels,
                // with no allowance for line width, icon or text size. Only GeoJSON sources are
                // searched. The SDK tests what is actually drawn, from every kind of source.
                if (feature.geometry() != null && hits(feature.geometry(), box)) found.add(feature);
            }
        }
        return found;
    }

    private boolean hits(Geometry geometry, RectF box) {
        if (geometry instanceof Point) {
            PointF p = screen((Point) geometry);
            return box.contains(p.x, p.y);
        } else if (geometry instanceof MultiPoint) {
            for (Point point : ((MultiPoint) geometry).coordinates()) if (hits(point, box)) return true;
        } else if (geometry instanceof LineString) {
            return hitsLine(((LineString) geometry).coordinates(), box);
        } else if (geometry instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) geometry).coordinates()) if (hitsLine(line, box)) return true;
        } else if (geometry instanceof Polygon) {
            return hitsPolygon(((Polygon) geometry).coordinates(), box);
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) if (hitsPolygon(polygon, box)) return true;
        } else if (geometry instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) geometry).geometries()) if (hits(part, box)) return true;
        }
        return false;
    }

    private boolean hitsLine(List<Point> line, RectF box) {
        for (int i = 0; i < line.size(); i++) {
            PointF a = screen(line.get(i));
            if (box.contains(a.x, a.y)) return true;
            if (i > 0 && segmentCrossesBox(screen(line.get(i - 1)), a, box)) return true;
        }
        return false;
    }

    private boolean hitsPolygon(List<List<Point>> rings, RectF box) {
        for (List<Point> ring : rings) if (hitsLine(ring, box)) return true;
        if (rings.isEmpty()) return false;
        // the box lies inside the outer ring: ray cast from its centre
        boolean inside = false;
        List<Point> outer = rings.get(0);
        for (int i = 0, j = outer.size() - 1; i < outer.size(); j = i++) {
            PointF a = screen(outer.get(i));
            PointF b = screen(outer.get(j));
            if ((a.y > box.centerY()) != (b.y > box.centerY())
                    && box.centerX() < (b.x - a.x) * (box.centerY() - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean segmentCrossesBox(PointF a, PointF b, RectF box) {
        float[][] edges = {
                {box.left, box.top, box.right, box.top}, {box.right, box.top, box.right, box.bottom},
                {box.right, box.bottom, box.left, box.bottom}, {box.left, box.bottom, box.left, box.top}};
        for (float[] e : edges) {
            if (segmentsCross(a.x, a.y, b.x, b.y, e[0], e[1], e[2], e[3])) return true;
        }
        return false;
    }

    private static boolean segmentsCross(double x1, double y1, double x2, double y2,
                                         double x3, double y3, double x4, double y4) {
        double d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
        if (d == 0) return false;
        double t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        double u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
        return t >= 0 && t <= 1 && u >= 0 && u <= 1;
    }

    private PointF screen(Point point) {
        return projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
    }

    // viewport: the view's size once laid out, else the screen's

    int viewportWidth() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : metrics().widthPixels;
    }

    int viewportHeight() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : metrics().heightPixels;
    }

    float density() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        return mapView.getResources().getDisplayMetrics();
    }

    public interface OnMapClickListener {
        /** true consumes the click, so the listeners after this one do not get it. */
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
