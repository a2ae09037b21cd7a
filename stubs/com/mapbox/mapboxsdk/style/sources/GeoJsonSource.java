// Stand-in for the Mapbox Maps SDK 9 (a renderer that cannot run here): a GeoJSON source. It keeps
// its data as a FeatureCollection (a Feature or a bare Geometry becomes a collection of one);
// getFeatureCollection reads it back.
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.NonNull;

import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.gson.GeometryGeoJson;

import java.util.ArrayList;

public class GeoJsonSource extends Source {
    private FeatureCollection featureCollection = FeatureCollection.fromFeatures(new ArrayList<>());

    public GeoJsonSource(@NonNull String id) {
        super(id);
    }

    public GeoJsonSource(@NonNull String id, @NonNull FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(@NonNull FeatureCollection features) {
        featureCollection = features.features() == null
                ? FeatureCollection.fromFeatures(new ArrayList<>()) : features;
    }

    public void setGeoJson(@NonNull Feature feature) {
        featureCollection = FeatureCollection.fromFeature(feature);
    }

    /** A FeatureCollection, a Feature or a Geometry, as GeoJSON text. */
    public void setGeoJson(@NonNull String json) {
        String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
        if ("FeatureCollection".equals(type)) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else if ("Feature".equals(type)) {
            setGeoJson(Feature.fromJson(json));
        } else {
            setGeoJson(Feature.fromGeometry(GeometryGeoJson.fromJson(json)));
        }
    }

    @NonNull
    public FeatureCollection getFeatureCollection() {
        return featureCollection;
    }
}
