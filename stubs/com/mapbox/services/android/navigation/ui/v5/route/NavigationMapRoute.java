// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): draws a route on a map: the route line as the layer
// "mapbox-navigation-route-layer" over the GeoJSON source "mapbox-navigation-route-source", and its
// origin, waypoints and destination as the symbol layer "mapbox-navigation-waypoint-layer" over
// "mapbox-navigation-waypoint-source". The layers are put back whenever the map loads a new style.
package com.mapbox.services.android.navigation.ui.v5.route;

import androidx.annotation.NonNull;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.android.navigation.v5.navigation.RouteGeometry;

import java.util.ArrayList;
import java.util.List;

public class NavigationMapRoute {
    public static final String ROUTE_SOURCE = "mapbox-navigation-route-source";
    public static final String ROUTE_LAYER = "mapbox-navigation-route-layer";
    public static final String WAYPOINT_SOURCE = "mapbox-navigation-waypoint-source";
    public static final String WAYPOINT_LAYER = "mapbox-navigation-waypoint-layer";

    private final MapboxMap mapboxMap;
    private DirectionsRoute route;

    public NavigationMapRoute(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        mapView.addOnDidFinishLoadingStyleListener(this::draw);
        draw();
    }

    public void addRoute(@NonNull DirectionsRoute directionsRoute) {
        route = directionsRoute;
        draw();
    }

    public void removeRoute() {
        route = null;
        draw();
    }

    private void draw() {
        Style style = mapboxMap.getStyle();
        if (style == null) return;
        if (style.getSource(ROUTE_SOURCE) == null) style.addSource(new GeoJsonSource(ROUTE_SOURCE));
        if (style.getSource(WAYPOINT_SOURCE) == null) style.addSource(new GeoJsonSource(WAYPOINT_SOURCE));
        // The line layer gets no paint properties, so the route is drawn in the default line look;
        // the SDK draws its route line with its own widths and colors.
        if (style.getLayer(ROUTE_LAYER) == null) style.addLayer(new LineLayer(ROUTE_LAYER, ROUTE_SOURCE));
        if (style.getLayer(WAYPOINT_LAYER) == null) style.addLayer(new SymbolLayer(WAYPOINT_LAYER, WAYPOINT_SOURCE));

        List<Feature> line = new ArrayList<>();
        List<Feature> stops = new ArrayList<>();
        if (route != null) {
            int precision = RouteGeometry.precision(route);
            line.add(Feature.fromGeometry(LineString.fromLngLats(RouteGeometry.decode(route.geometry(), precision))));
            for (RouteLeg leg : route.legs()) {
                List<LegStep> steps = leg.steps();
                if (steps.isEmpty()) continue;
                if (stops.isEmpty()) stops.add(Feature.fromGeometry(firstPoint(steps.get(0), precision)));
                List<Point> last = RouteGeometry.decode(steps.get(steps.size() - 1).geometry(), precision);
                if (!last.isEmpty()) stops.add(Feature.fromGeometry(last.get(last.size() - 1)));
            }
        }
        style.<GeoJsonSource>getSourceAs(ROUTE_SOURCE).setGeoJson(FeatureCollection.fromFeatures(line));
        style.<GeoJsonSource>getSourceAs(WAYPOINT_SOURCE).setGeoJson(FeatureCollection.fromFeatures(stops));
    }

    private static Point firstPoint(LegStep step, int precision) {
        List<Point> points = RouteGeometry.decode(step.geometry(), precision);
        return points.isEmpty() ? step.maneuver().location() : points.get(0);
    }
}
