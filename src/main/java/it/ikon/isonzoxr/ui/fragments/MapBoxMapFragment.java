/*
 * Draws the selected path on a Mapbox map, with the user's location, the route line and a marker
 * for each waypoint. onViewCreated creates the MapView and requests the map asynchronously.
 * onMapReady then loads the offline style and, once it is loaded, runs ConfigureStyle before
 * DrawRoute, because DrawRoute uses the icon images that ConfigureStyle registers. The selected
 * path and its index come from IsonzoXRApplication and choose the colors, the circle drawables and
 * the GeoJSON file. Tapping a marker looks up its tour by the id stored in the symbol and passes
 * unlocked media tours to the host MapAndPlayerActivity.
 */
package it.ikon.isonzoxr.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.offlinemaps.OfflineUtils;
import it.ikon.isonzoxr.ui.MapAndPlayerActivity;
import it.ikon.isonzoxr.utils.NavigationUtils;
import it.ikon.isonzoxr.utils.Utils;

import java.util.List;

/**
 * The {@link Fragment} that handle the Mapbox Map
 */
public class MapBoxMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Strings iconId for Map SymbolManager
     */
    public static final String ID_ICON_AR_GRAY = "ar_gray";
    /**
     * These ids are the keys passed to style.addImage in ConfigureStyle and to withIconImage in
     * DrawRoute, so both places must use the same values. DrawRoute picks the GRAY variant for
     * unlocked tours and the WHITE one for locked tours.
     */
    public static final String ID_ICON_VR_GRAY = "vr_gray";
    public static final String ID_ICON_VP_GRAY = "vp_gray";
    public static final String ID_ICON_AUDIO_GRAY = "audio_gray";
    public static final String ID_ICON_AR_WHITE = "ar_white";
    public static final String ID_ICON_VR_WHITE = "vr_white";
    public static final String ID_ICON_VP_WHITE = "vp_white";
    public static final String ID_ICON_AUDIO_WHITE = "audio_white";
    public static final String ID_ICON_START = "start";
    public static final String ID_ICON_END = "end";
    public static final String ID_ICON_CIRCLE = "circle_waypoint";
    public static final String ID_ICON_CIRCLE_FILLED = "circle_waypoint_filled";

    /**
     * Map components
     */
    protected MapView mapView;
    /**
     * Stays null until onMapReady stores the instance handed over by getMapAsync.
     */
    protected MapboxMap mapboxMap;
    /**
     * Created in DrawRoute once the style has loaded; it owns every waypoint symbol on the map.
     */
    protected SymbolManager symbolManager;
    protected NavigationMapRoute navigationMapRoute;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout parameters of the XML root element are not
        // applied.
        return inflater.inflate(R.layout.fragment_map, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mapView.onCreate must be called before getMapAsync and before any other lifecycle call
        // is forwarded to the MapView.
        mapView = view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        // onMapReady is called later, not inside this call, so mapboxMap is still null when
        // onViewCreated returns.
        mapView.getMapAsync(this);
        ((MapAndPlayerActivity)getActivity()).UpdatePathProgress(null, null);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Map-progress");
        // The item id is the selected path's name; String.format turns a null name into the text
        // null.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.format("%s", ((IsonzoXRApplication)getActivity().getApplication()).getSelectedPath().getName()));
        ((MapAndPlayerActivity)getActivity()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }


    /**
     * Each lifecycle callback below forwards to the MapView, which Mapbox requires so the map can
     * start, pause and free its rendering resources. All of them rely on mapView having been
     * assigned in onViewCreated.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // The lambda runs only after the offline style has finished loading, which adding sources,
        // layers and images requires.
        mapboxMap.setStyle(OfflineUtils.getOfflineMapStyleBuilder(), style -> {
            // If any step throws, the steps after it are skipped and the exception is only logged.
            // For example, a failure in ConfigureStyle means no route and no compass are drawn.
            try {
                ConfigureStyle(style);
                DrawRoute(style);
                NavigationUtils.DisplayCompass(mapboxMap);
            }catch (Exception e) {
                Log.e("onMapReady", e.toString());
            }
        });
    }


    /**
     * Configure the Map Style
     *
     * @param style map style to configure
     */
    private void ConfigureStyle(@NonNull Style style) {
        // Location
        LocationComponentOptions locationComponentOptions = LocationComponentOptions.builder(getActivity())
                .accuracyAlpha(0.3f)
                .accuracyColor(ContextCompat.getColor(getActivity(), Utils.pathColorID(((IsonzoXRApplication)getActivity().getApplication()).selectedPathIndex)))
                .foregroundDrawable(R.drawable.icon_user_location)
                .build();
        // The location component can only be activated with a loaded style. Tracking mode then
        // makes the camera follow each location update.
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(getActivity(), style).locationComponentOptions(locationComponentOptions).build());
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setCameraMode(CameraMode.TRACKING);

        // Map Language
        LocalizationPlugin localizationPlugin = new LocalizationPlugin(mapView, mapboxMap, style);
        // A RuntimeException while matching the device language is only logged, so the icon images
        // below are still registered.
        try {
            localizationPlugin.matchMapLanguageWithDeviceDefault();
        } catch (RuntimeException exception) {
            Log.d("onMapReady", exception.toString());
        }

        // Custom Map Icons
        style.addImage(ID_ICON_AR_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_ar_gray)), false);
        // The false argument registers each bitmap as a normal image rather than an SDF image, so
        // the icons keep their own colors.
        style.addImage(ID_ICON_VR_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_vr_gray)), false);
        style.addImage(ID_ICON_AUDIO_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_note_gray)), false);
        style.addImage(ID_ICON_VP_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_video_gray)), false);
        style.addImage(ID_ICON_AR_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_ar_white)), false);
        style.addImage(ID_ICON_VR_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_vr_white)), false);
        style.addImage(ID_ICON_AUDIO_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_note_white)), false);
        style.addImage(ID_ICON_VP_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_video_white)), false);
        style.addImage(ID_ICON_START, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_path_start)), false);
        style.addImage(ID_ICON_END, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_path_end)), false);
        // The two waypoint circle images depend on selectedPathIndex, so each path uses its own
        // circle drawables under the same fixed ids.
        style.addImage(ID_ICON_CIRCLE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(Utils.waypointPathDrawableID(((IsonzoXRApplication)getActivity().getApplication()).selectedPathIndex))), false);
        style.addImage(ID_ICON_CIRCLE_FILLED, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(Utils.waypointPathFilledDrawableID(((IsonzoXRApplication)getActivity().getApplication()).selectedPathIndex))), false);
    }


    /**
     * Route LineLayers + SymbolManager + Camera setup
     *
     * @param style map style to draw on
     */
    private void DrawRoute(Style style) {
        // Current path selected
        int pathId = ((IsonzoXRApplication) getActivity().getApplication()).selectedPathIndex;
        // The path and its index come from the application and drive both the route styling and
        // the list of waypoints.
        Path path = ((IsonzoXRApplication)getActivity().getApplication()).getSelectedPath();

        // Trace Route Setup
        style.addSource(new GeoJsonSource("route-layer-fullpath", FeatureCollection.fromFeatures(new Feature[] {})));
        // The first argument is the layer id and the second is the source id, so this layer reads
        // the empty GeoJsonSource that was just added.
        LineLayer lineLayer = new LineLayer("route-source-fullpath", "route-layer-fullpath");
        lineLayer.setProperties(
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineWidth(Float.valueOf(10.f)),
                PropertyFactory.lineColor(getResources().getColor(Utils.pathDarkColorID(pathId)))
        );
        // The layer is inserted below the layer with id mapbox-navigation-route-layer, which
        // therefore has to exist in the style.
        style.addLayerBelow(lineLayer, "mapbox-navigation-route-layer");

        LineLayer lineLayerStroke = new LineLayer("route-source-fullpath"+"_stroke", "route-layer-fullpath");
        lineLayerStroke.setProperties(
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                PropertyFactory.lineWidth(Float.valueOf(7.0f)),
                PropertyFactory.lineColor(getResources().getColor(Utils.pathColorID(pathId)))
        );
        // This layer is also inserted directly below the navigation layer, so it sits above the
        // 10-wide dark line. The result is a 7-wide light line with a dark border of (10 - 7) / 2
        // = 1.5 on each side.
        style.addLayerBelow(lineLayerStroke, "mapbox-navigation-route-layer");

        // If loading the path's GeoJSON returns null, the source keeps its empty feature
        // collection and no route line appears.
        GeoJsonSource geoJsonSourceFullPath = (GeoJsonSource) style.getSourceAs("route-layer-fullpath");
        if (geoJsonSourceFullPath != null) {
            String fullPathCoordinations = Utils.loadGeoJSONString(getContext(), Utils.pathGetGeoJsonId(pathId));
            if (fullPathCoordinations != null) {
                geoJsonSourceFullPath.setGeoJson(fullPathCoordinations);
            }
        }

        // SymbolManager setup
        symbolManager = new SymbolManager(mapView, mapboxMap, style, "mapbox-navigation-waypoint-layer");
        // Overlap is allowed so that the icon and the circle at the same point, and markers close
        // to each other, are all drawn instead of being hidden by collision.
        symbolManager.setIconAllowOverlap(true);
        symbolManager.addClickListener(new OnSymbolClickListener() {
            @Override
            public void onAnnotationClick(Symbol symbol) {
                try {
                    // The tourId read here is the value stored in poi_data below. A symbol without
                    // that data throws, and the catch ends the handler with no action.
                    String poi_id = symbol.getData().getAsJsonObject().get("tourId").getAsString();

                    // A tap is passed on only for a tour that exists, has media and is unlocked;
                    // every other tap is ignored.
                    TourWrapper tour = path.getTour(poi_id);
                    if (tour == null)
                        return;

                    if (!tour.isMediaPOI())
                        return;

                    if (!tour.isUnlocked())
                        return;

                    ((MapAndPlayerActivity)getActivity()).onWaypointClickedEvent(tour);
                } catch (Exception e){
                }
            }
        });
        // The path must have at least one tour. An empty list makes the get below throw, and the
        // exception ends in the catch in onMapReady.
        List<TourWrapper> waypoints = path.getTours();
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        TourWrapper lastTour = waypoints.get(waypoints.size() - 1);
        // Loops back to the first waypoint unless the path already ends on a start/end marker
        int loopRange = ((lastTour.isStartPOI() || lastTour.getName().equalsIgnoreCase("End")) ? waypoints.size() - 1 : waypoints.size());
        // With 5 tours and a last tour that is neither a start tour nor named End, loopRange is 5.
        // The loop runs i = 0 to 5, and i = 5 maps through the modulo to index 0, drawing the
        // first tour again at the same spot.
        for (int i = 0; i <= loopRange; ++i) {
            TourWrapper tw = waypoints.get(i % waypoints.size());
            // Tours that set no other offset use this small default offset.
            Float[] offset = new Float[] {-0.5f, -0.5f};

            String icon_id;
            // An unlocked tour gets the gray icon and a locked tour the white icon.
            switch (tw.getPayload()) {
                case AUDIO:
                    icon_id = (tw.isUnlocked() ? ID_ICON_AUDIO_GRAY : ID_ICON_AUDIO_WHITE);
                    break;
                case VR:
                    icon_id = (tw.isUnlocked() ? ID_ICON_VR_GRAY : ID_ICON_VR_WHITE);
                    break;
                case AR:
                    icon_id = (tw.isUnlocked() ? ID_ICON_AR_GRAY : ID_ICON_AR_WHITE);
                    break;
                case PV:
                    icon_id = (tw.isUnlocked() ? ID_ICON_VP_GRAY : ID_ICON_VP_WHITE);
                    break;
                case START:
                    // A START tour named exactly End gets the end icon, lifted by 10; any other
                    // START tour gets the start icon, lifted by 20.
                    if(tw.getName().equals("End")){
                        icon_id = ID_ICON_END;
                        offset = new Float[] {0.f, -10.f};
                    } else {
                        icon_id = ID_ICON_START;
                        offset = new Float[] {0.f, -20.f};
                    }
                    break;
                default:
                    // Tours of any other type get no symbol and add no position to the camera
                    // bounds.
                    continue;
            }

            LatLng position = new LatLng(tw.getLocation().getLatitude(), tw.getLocation().getLongitude());
            // Only tours that get a symbol reach this line, so only they shape the camera bounds.
            latLngBoundsBuilder.include(position);

            JsonObject poi_data = new JsonObject();
            // The icon and its circle share this data, so tapping either one opens the same tour.
            poi_data.addProperty("tourId", tw.getId());

            SymbolOptions symbolOptions = new SymbolOptions()
                    .withLatLng(position)
                    .withData(poi_data)
                    .withIconImage(icon_id)
                    .withIconSize(1.f)
                    .withIconOffset(offset);
            symbolManager.create(symbolOptions);

            // START tours get only their marker and no waypoint circle.
            if (tw.getPayload() == TourWrapper.TourType.START)
                continue;

            // An unlocked tour gets the plain circle and a locked tour the filled circle, drawn
            // 1.5 times larger and centered on the point.
            String circle_id = (tw.isUnlocked() ? ID_ICON_CIRCLE : ID_ICON_CIRCLE_FILLED);
            SymbolOptions circleOptions = new SymbolOptions()
                    .withLatLng(position)
                    .withData(poi_data)
                    .withIconImage(circle_id)
                    .withIconSize(1.5f)
                    .withIconOffset(new Float[] {0.f, 0.f});
            symbolManager.create(circleOptions);
        }

        // LatLngBounds.Builder.build() needs at least two included positions. The camera fits
        // those bounds with 200 pixels of padding, animated over 500 ms.
        mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(),200),500);
        // Caps zoom at level 17 for any later camera change.
        mapboxMap.setMaxZoomPreference(17);
    }
}
