/*
 * Shows the five tour paths on an offline Mapbox map and lets the user pick one, which goes back
 * to the caller as a zero-based index (0 to 4) under SELECTED_PATH_KEY_EXTRA with RESULT_OK. Once
 * the style has loaded, each path gets a route line pair from a raw GeoJSON resource, a simple
 * waypoint icon layer and a group of full waypoint layers. Each of these is appended to parallel
 * lists whose position equals the path index, and a per-path visibility flag is appended alongside
 * them. The toggle buttons and the intent's preselected path write those flags and hide route and
 * start layers directly, while every camera move re-applies the flags to the icon layers by zoom
 * band. Tapping a drawn route opens a confirming dialog, while the arrow buttons return the path
 * at once.
 */
package it.ikon.isonzoxr.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mapbox.api.directions.v5.models.DirectionsWaypoint;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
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
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.TourWrapper;
import it.ikon.isonzoxr.offlinemaps.OfflineRouteResponse;
import it.ikon.isonzoxr.offlinemaps.OfflineUtils;
import it.ikon.isonzoxr.ui.CustomComponents.CustomDialog;
import it.ikon.isonzoxr.utils.NavigationUtils;
import it.ikon.isonzoxr.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * The activity is its own click, toggle and map-click listener, so onClick and onCheckedChanged
 * tell the sources apart by view id.
 */
public class MapBoxMapOverviewActivity extends BaseActivity
		implements OnMapReadyCallback, View.OnClickListener, CompoundButton.OnCheckedChangeListener, MapboxMap.OnMapClickListener {

	/**
	 * Receives every lifecycle call forwarded from the activity; the map and its style can only be
	 * used after onMapReady has run.
	 */
	private MapView mapView;
	/**
	 * Set in onMapReady; the zoom logic, selectPath and onMapClick all dereference it, so they
	 * only work once the map is ready.
	 */
	private MapboxMap mapboxMap;
	private Style mapStyle;

	private TextView activityTitle;
	private ImageButton backButton;
	private ImageButton path1IB;
	private ToggleButton path1TB;
	private ImageButton path2IB;
	private ToggleButton path2TB;
	private ImageButton path3IB;
	private ToggleButton path3TB;
	private ImageButton path4IB;
	private ToggleButton path4TB;
	private ImageButton path5IB;
	private ToggleButton path5TB;
	/**
	 * Switched between VISIBLE and GONE by the expand_filter button through toggleExpandedView.
	 */
	LinearLayout expandedFilterView;

	//etichette waypoint semplici, mostrate a zoom tra 12 e 13.5
	private List<Layer> waypointSimpleIconLayers = new ArrayList<>();
	//etichette waypoint complete, mostrate a zoom > 13.5
	//cerchi pieni e icone audio, vr, ar, vp
	private List<List<Layer>> waypointFullIconLayers = new ArrayList<>();
	//etichette waypoint di partenza dei percorsi
	private List<Layer> startWaypointLayers = new ArrayList<>();

	//linee esterne al percorso
	private List<Layer> routeStrokeLayers = new ArrayList<>();
	//linee dei percorsi
	private List<Layer> routeLayers = new ArrayList<>();

	/**
	 * One flag per path, appended as true by each drawSimpleWaypoints call, so indices 0 to 4 line
	 * up with waypointSimpleIconLayers and waypointFullIconLayers. The toggles and selectPath
	 * overwrite entries with set, which needs those five entries to exist already.
	 */
	private List<Boolean> pathIconsLayerVisibility = new ArrayList<>();

	/**
	 * Both thresholds are compared with strict greater-than. At zoom 12 no waypoint icons show, at
	 * 12.5 or exactly 13.5 the simple icons show, and only above 13.5 (say 14) do the full icons
	 * take over.
	 */
	private static final int  WAYPOINT_ZOOM_THRESHOLD = 12;
	private static final double WAYPOINT_FULL_ZOOM_THRESHOLD = 13.5;

	/**
	 * Used for both the incoming preselection and the outgoing result. Values are zero-based path
	 * indices, 0 for path 1 through 4 for path 5; on the way in, -1 means nothing is preselected.
	 */
	public static final String SELECTED_PATH_KEY_EXTRA = "SELECTED_PATH_KEY_EXTRA";

	/**
	 * Image names registered on the style in onMapReady and named by the type icon layers in
	 * drawFullWaypoints; gray ones are used when on_filled_bg is false, white ones when it is
	 * true.
	 */
	protected static final String ID_ICON_AR_GRAY = "ar_gray";
	protected static final String ID_ICON_VR_GRAY = "vr_gray";
	protected static final String ID_ICON_AUDIO_GRAY = "audio_gray";
	protected static final String ID_ICON_VP_GRAY = "vp_gray";
	protected static final String ID_ICON_AR_WHITE = "ar_white";
	protected static final String ID_ICON_VR_WHITE = "vr_white";
	protected static final String ID_ICON_AUDIO_WHITE = "audio_white";
	protected static final String ID_ICON_VP_WHITE = "vp_white";
	protected static final String ID_ICON_START = "start";

	/**
	 * Inner route layer id for each path; the matching border layer takes the same id plus
	 * _stroke. onMapClick queries ids 1 to 5 to find the tapped route, and id 0 is used only by
	 * drawRouteDbg.
	 */
	private static final String ROUTE_LAYER_ID_0 = "route-layer-id0";
	private static final String ROUTE_LAYER_ID_1 = "route-layer-id1";
	private static final String ROUTE_LAYER_ID_2 = "route-layer-id2";
	private static final String ROUTE_LAYER_ID_3 = "route-layer-id3";
	private static final String ROUTE_LAYER_ID_4 = "route-layer-id4";
	private static final String ROUTE_LAYER_ID_5 = "route-layer-id5";

	/**
	 * GeoJSON source ids for the route lines, numbered like the layer ids above.
	 */
	private static final String ROUTE_SOURCE_ID_0 = "route-source-id0";
	private static final String ROUTE_SOURCE_ID_1 = "route-source-id1";
	private static final String ROUTE_SOURCE_ID_2 = "route-source-id2";
	private static final String ROUTE_SOURCE_ID_3 = "route-source-id3";
	private static final String ROUTE_SOURCE_ID_4 = "route-source-id4";
	private static final String ROUTE_SOURCE_ID_5 = "route-source-id5";

	/**
	 * Source ids for the simple waypoint icons of paths 1 to 5; each is paired with the layer id
	 * of the same number below.
	 */
	private static final String ICON_SOURCE_ID_1 = "icon-source-id1";
	private static final String ICON_SOURCE_ID_2 = "icon-source-id2";
	private static final String ICON_SOURCE_ID_3 = "icon-source-id3";
	private static final String ICON_SOURCE_ID_4 = "icon-source-id4";
	private static final String ICON_SOURCE_ID_5 = "icon-source-id5";

	private static final String ICON_LAYER_ID_1 = "icon-layer-id1";
	private static final String ICON_LAYER_ID_2 = "icon-layer-id2";
	private static final String ICON_LAYER_ID_3 = "icon-layer-id3";
	private static final String ICON_LAYER_ID_4 = "icon-layer-id4";
	private static final String ICON_LAYER_ID_5 = "icon-layer-id5";

	/**
	 * Names under which drawSimpleWaypoints registers each path's own waypoint drawable on the
	 * style.
	 */
	private static final String ICON_WAYPOINT_IMAGE_ID_1 = "icon_waypoint_image_path_1";
	private static final String ICON_WAYPOINT_IMAGE_ID_2 = "icon_waypoint_image_path_2";
	private static final String ICON_WAYPOINT_IMAGE_ID_3 = "icon_waypoint_image_path_3";
	private static final String ICON_WAYPOINT_IMAGE_ID_4 = "icon_waypoint_image_path_4";
	private static final String ICON_WAYPOINT_IMAGE_ID_5 = "icon_waypoint_image_path_5";

	/**
	 * Base ids for the full waypoint set. drawFullWaypoints appends _audio, _vr, _ar, _pv and
	 * _start to the source id, and _icon_type_ plus the same word to the layer id, for the
	 * per-type sources and layers.
	 */
	private static final String ICON_CIRCLE_SOURCE_ID_1 = "icon-circle-source-id1";
	private static final String ICON_CIRCLE_SOURCE_ID_2 = "icon-circle-source-id2";
	private static final String ICON_CIRCLE_SOURCE_ID_3 = "icon-circle-source-id3";
	private static final String ICON_CIRCLE_SOURCE_ID_4 = "icon-circle-source-id4";
	private static final String ICON_CIRCLE_SOURCE_ID_5 = "icon-circle-source-id5";

	private static final String ICON_CIRCLE_LAYER_ID_1 = "icon-circle-layer-id1";
	private static final String ICON_CIRCLE_LAYER_ID_2 = "icon-circle-layer-id2";
	private static final String ICON_CIRCLE_LAYER_ID_3 = "icon-circle-layer-id3";
	private static final String ICON_CIRCLE_LAYER_ID_4 = "icon-circle-layer-id4";
	private static final String ICON_CIRCLE_LAYER_ID_5 = "icon-circle-layer-id5";

	/**
	 * Image names for each path's filled circle, which is drawn underneath its type icons.
	 */
	private static final String ID_ICON_CIRCLE_FILLED_PATH1 = "circle_waypoint_filled_path_1";
	private static final String ID_ICON_CIRCLE_FILLED_PATH2 = "circle_waypoint_filled_path_2";
	private static final String ID_ICON_CIRCLE_FILLED_PATH3 = "circle_waypoint_filled_path_3";
	private static final String ID_ICON_CIRCLE_FILLED_PATH4 = "circle_waypoint_filled_path_4";
	private static final String ID_ICON_CIRCLE_FILLED_PATH5 = "circle_waypoint_filled_path_5";
	/**
	 * Collects every point kept by drawSimpleWaypoints across all five calls, so the camera fit in
	 * onMapReady frames all paths together.
	 */
	private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	/**
	 * Zero-based path to preselect, read from the intent; -1 leaves all five paths visible and
	 * skips the narrowing in selectPath.
	 */
	private int selectedPath = -1;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before the layout is built so that selectPath, which runs later in the style
		// callback, can narrow the map to this path.
		selectedPath = getIntent().getIntExtra(SELECTED_PATH_KEY_EXTRA, -1);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_paths_overview);

		activityTitle = findViewById(R.id.navigationBarTitle);
		activityTitle.setText(R.string.paths);

		mapView = findViewById(R.id.mapView);
		// The MapView must get onCreate with the saved state before the map is requested;
		// getMapAsync later calls back onMapReady on this activity.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);

		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		// Each path has an arrow button that returns that path at once and a toggle that shows or
		// hides it; the toggle listeners are attached later, at the end of selectPath.
		path1IB = findViewById(R.id.button_arrow_path1);
		path1TB = findViewById(R.id.toggle_visibility_path1);

		path2IB = findViewById(R.id.button_arrow_path2);
		path2TB = findViewById(R.id.toggle_visibility_path2);

		path3IB = findViewById(R.id.button_arrow_path3);
		path3TB = findViewById(R.id.toggle_visibility_path3);

		path4IB = findViewById(R.id.button_arrow_path4);
		path4TB = findViewById(R.id.toggle_visibility_path4);

		path5IB = findViewById(R.id.button_arrow_path5);
		path5TB = findViewById(R.id.toggle_visibility_path5);

		path1IB.setOnClickListener(this);
		path2IB.setOnClickListener(this);
		path3IB.setOnClickListener(this);
		path4IB.setOnClickListener(this);
		path5IB.setOnClickListener(this);

		expandedFilterView = findViewById(R.id.expanded_filter_view);

		// The expand button is not kept in a field; its click reaches toggleExpandedView through
		// onClick.
		findViewById(R.id.expand_filter).setOnClickListener(this);
	}


	/**
	 * Each lifecycle override forwards the same call to the MapView, which the map SDK needs so
	 * that it starts, pauses and releases its rendering in step with the activity.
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

	/**
	 * Sets the offline style and does all drawing in the style-loaded callback, because sources,
	 * layers and images can only be added to a loaded style. Location permission is not checked
	 * here; the lint warning for it is suppressed.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(@NonNull MapboxMap mapboxMap) {

		this.mapboxMap = mapboxMap;

		mapboxMap.setStyle(OfflineUtils.getOfflineMapStyleBuilder(), style -> {
			// Every camera move, whether a user pan or zoom or one of the eased fits below,
			// re-evaluates which waypoint icon layers the current zoom band shows.
			mapboxMap.addOnCameraMoveListener(new MapboxMap.OnCameraMoveListener() {
				@Override
				public void onCameraMove() {
					setIconLayersVisibilityBasedOnZoomLevel();
				}
			});

			mapboxMap.addOnMapClickListener(this);

			// The accuracy circle is tinted with the colour of the path index stored on the
			// application object, not the path preselected on this screen.
			int selectedPathIndex = ((IsonzoXRApplication)getApplication()).selectedPathIndex;
			LocationComponentOptions locationComponentOptions = LocationComponentOptions.builder(this)
					.accuracyAlpha(0.3f)
					.accuracyColor(ContextCompat.getColor(this, Utils.pathColorID(selectedPathIndex)))
					.foregroundDrawable(R.drawable.icon_user_location)
					.build();

			// The calls run in this order: activate with the style, then enable, then set the
			// tracking mode. The component has to be activated with options before it can be shown
			// or drive the camera.
			LocationComponent locationComponent = mapboxMap.getLocationComponent();
			// Activate with options
			locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, style)
					.locationComponentOptions(locationComponentOptions)
					.build());
			// Enable to make component visible
			locationComponent.setLocationComponentEnabled(true);
			// Set the component's camera mode
			locationComponent.setCameraMode(CameraMode.TRACKING);

			// Map labels follow the device language where the style allows it; a RuntimeException
			// from the plugin is only logged, so the map still loads with its default labels.
			LocalizationPlugin localizationPlugin = new LocalizationPlugin(mapView, this.mapboxMap, style);

			try {
				localizationPlugin.matchMapLanguageWithDeviceDefault();
			} catch (RuntimeException exception) {
				Log.d("onMapReady", exception.toString());
			}

			// Type and start icons shared by all paths are registered once here, before any layer
			// names them; passing false as the SDF flag keeps their drawn colours.
			style.addImage(ID_ICON_AR_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_ar_gray)), false);
			style.addImage(ID_ICON_VR_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_vr_gray)), false);
			style.addImage(ID_ICON_AUDIO_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_note_gray)), false);
			style.addImage(ID_ICON_VP_GRAY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_video_gray)), false);
			style.addImage(ID_ICON_AR_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_ar_white)), false);
			style.addImage(ID_ICON_VR_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_vr_white)), false);
			style.addImage(ID_ICON_AUDIO_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_note_white)), false);
			style.addImage(ID_ICON_VP_WHITE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_video_white)), false);
			style.addImage(ID_ICON_START, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icon_path_start)), false);

			// All path drawing is skipped when the style is not fully loaded, which leaves the
			// layer lists and visibility flags empty.
			if (style.isFullyLoaded()) {
				// paths must hold at least five entries, since indices 1 to 4 are read below.
				// Index 0 is not read here, because path 1 uses a built-in start point instead.
				List<Path> paths = ((IsonzoXRApplication)getApplication()).paths;

				// Fixed start point of path 1, at the same coordinates that selectPath frames when
				// path 1 is preselected.
				var originLocation = new Location("");
				originLocation.setLatitude(45.9555532);
				originLocation.setLongitude(13.6019698);

				// punto di partenza fisso usato per il percorso 1
				TourWrapper percorsoLineareVuoto = new TourWrapper(
						"",
						getString(R.string.path1_name),
						null,
						originLocation,
						"Start",
						new ArrayList<>(),
						null,
						null,
						new ArrayList<>()
				);

				// Call order matters. Each draw call appends to the layer lists, so paths 1 to 5
				// land at positions 0 to 4, the indices used by the toggles, selectPath and the
				// zoom logic. Later layers are added above earlier ones, so path 5's route is
				// drawn on top.
				drawRoute(ROUTE_SOURCE_ID_1, ROUTE_LAYER_ID_1, style, R.raw.geojson_viatori, R.color.path1, R.color.path1_dark);
				drawRoute(ROUTE_SOURCE_ID_2, ROUTE_LAYER_ID_2, style, R.raw.geojson_sasaki, R.color.path2, R.color.path2_dark);
				drawRoute(ROUTE_SOURCE_ID_3, ROUTE_LAYER_ID_3, style, R.raw.geojson_isonzo_full, R.color.path3, R.color.path3_dark);
				drawRoute(ROUTE_SOURCE_ID_4, ROUTE_LAYER_ID_4, style, R.raw.geojson_leonardo, R.color.path4, R.color.path4_dark);
				drawRoute(ROUTE_SOURCE_ID_5, ROUTE_LAYER_ID_5, style, R.raw.geojson_cona, R.color.path5, R.color.path5_dark);

				// Path 1 gets a one-item list holding the synthetic start tour and an empty
				// drawable, so it still takes position 0 in every list and flag.
				drawSimpleWaypoints(ICON_SOURCE_ID_1, ICON_LAYER_ID_1, style, ICON_WAYPOINT_IMAGE_ID_1, R.drawable.null_drawable, new ArrayList<TourWrapper>(){{add(percorsoLineareVuoto);}});

				drawSimpleWaypoints(ICON_SOURCE_ID_2, ICON_LAYER_ID_2, style, ICON_WAYPOINT_IMAGE_ID_2, R.drawable.waypoint_path2, paths.get(1).getTours());
				drawSimpleWaypoints(ICON_SOURCE_ID_3, ICON_LAYER_ID_3, style, ICON_WAYPOINT_IMAGE_ID_3, R.drawable.waypoint_path3, paths.get(2).getTours());
				drawSimpleWaypoints(ICON_SOURCE_ID_4, ICON_LAYER_ID_4, style, ICON_WAYPOINT_IMAGE_ID_4, R.drawable.waypoint_path4, paths.get(3).getTours());
				drawSimpleWaypoints(ICON_SOURCE_ID_5, ICON_LAYER_ID_5, style, ICON_WAYPOINT_IMAGE_ID_5, R.drawable.waypoint_path5, paths.get(4).getTours());

				// on_filled_bg is false on every call, so every path's type icons use the gray
				// images drawn over the filled circles.
				drawFullWaypoints(ICON_CIRCLE_SOURCE_ID_1, ICON_CIRCLE_LAYER_ID_1, style, ID_ICON_CIRCLE_FILLED_PATH1, R.drawable.null_drawable, new ArrayList<TourWrapper>(){{add(percorsoLineareVuoto);}}, false);

				drawFullWaypoints(ICON_CIRCLE_SOURCE_ID_2, ICON_CIRCLE_LAYER_ID_2, style, ID_ICON_CIRCLE_FILLED_PATH2, R.drawable.waypoint_filled_path2, paths.get(1).getTours(), false);
				drawFullWaypoints(ICON_CIRCLE_SOURCE_ID_3, ICON_CIRCLE_LAYER_ID_3, style, ID_ICON_CIRCLE_FILLED_PATH3, R.drawable.waypoint_filled_path3, paths.get(2).getTours(), false);
				drawFullWaypoints(ICON_CIRCLE_SOURCE_ID_4, ICON_CIRCLE_LAYER_ID_4, style, ID_ICON_CIRCLE_FILLED_PATH4, R.drawable.waypoint_filled_path4, paths.get(3).getTours(), false);
				drawFullWaypoints(ICON_CIRCLE_SOURCE_ID_5, ICON_CIRCLE_LAYER_ID_5, style, ID_ICON_CIRCLE_FILLED_PATH5, R.drawable.waypoint_filled_path5, paths.get(4).getTours(), false);
				// Fits the camera to all simple waypoints with 150 px padding over 500 ms;
				// selectPath, called next, may then re-frame a single path.
				mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 150), 500);
			}

			// Runs even when drawing was skipped, and attaches the toggle listeners in every case.
			selectPath();
			NavigationUtils.DisplayCompass(mapboxMap);
		});
	}


	/**
	 * Builds one path's route at runtime rather than from a raw file: it filters the path's tours,
	 * asks OfflineUtils for a route through them, draws it under id 0 in the path-0 colours and
	 * fits the camera to the kept tours.
	 */
	private void drawRouteDbg(int selectedPathIndex, Style style) {
		List<TourWrapper> filteredTours = new ArrayList<>();
		Path selectedPath = ((IsonzoXRApplication)getApplication()).paths.get(selectedPathIndex);

		List<TourWrapper> pathNodes = selectedPath.getTours();

		for (var waypoint : pathNodes) {
			// Every tour of a non-linear path is kept. For a linear path, start POIs are dropped
			// unless named End: tours S (start POI), A, B, End (start POI) keep A, B and End.
			if (!selectedPath.isLinear() || !waypoint.isStartPOI() || waypoint.getName().equals("End")) {
				filteredTours.add(waypoint);
			}
		}

		// At least one tour must survive the filter, since get(0) on an empty list throws.
		TourWrapper startWP = filteredTours.get(0);
		TourWrapper endWP = filteredTours.get(filteredTours.size()-1);

		if (!endWP.isStartPOI() ) {
			String endContent = endWP.getName();
			if (endContent.equalsIgnoreCase("End")) {
				//invalid path!
			}
		}

		// aggiungo una sorgente vuota, poi fare .setGeoJson(GeoJSON data in stringa)
		List<Point> waypoints = new ArrayList<>();
		// Points are built longitude first, the order GeoJSON and Point.fromLngLat expect.
		for (var w : filteredTours) {
			waypoints.add(Point.fromLngLat(w.getLocation().getLongitude(), w.getLocation().getLatitude()));
		}

		// The route geometry comes back as an encoded polyline; decoding it with precision 6
		// yields a LineString whose JSON fills the source below.
		OfflineRouteResponse routeResponse = OfflineUtils.buildRouteForMapBox(waypoints, false);
		List<DirectionsWaypoint> mWaypoints = routeResponse.waypoints;
		String routeJSON = LineString.fromPolyline(routeResponse.route.geometry(), 6).toJson();

		// The source starts empty and the layers are added before any data is set; the route
		// appears once setGeoJson runs.
		style.addSource(new GeoJsonSource(ROUTE_SOURCE_ID_0, FeatureCollection.fromFeatures(new Feature[] {})));

		// The border layer is wider (10 against 7) and added first, so it lies under the route
		// line and shows 1.5 px of darker edge on each side.
		LineLayer routeLayerStroke = new LineLayer(ROUTE_LAYER_ID_0 + "_stroke", ROUTE_SOURCE_ID_0);
		routeLayerStroke.setProperties(
				lineCap(Property.LINE_CAP_ROUND),
				lineJoin(Property.LINE_JOIN_ROUND),
				lineWidth(10f),
				lineColor(getResources().getColor(R.color.path0_dark))
		);

		style.addLayer(routeLayerStroke);
		// Appends to the same lists as drawRoute, so where it lands in them depends on when it
		// runs relative to the five drawRoute calls.
		routeStrokeLayers.add(routeLayerStroke);

		LineLayer routeLayer = new LineLayer(ROUTE_LAYER_ID_0, ROUTE_SOURCE_ID_0);
		routeLayer.setProperties(
				lineCap(Property.LINE_CAP_ROUND),
				lineJoin(Property.LINE_JOIN_ROUND),
				lineWidth(7f),
				lineColor(getResources().getColor(R.color.path0))
		);

		style.addLayer(routeLayer);
		routeLayers.add(routeLayer);

		// getSourceAs gives null when no source has that id; the check keeps setGeoJson from
		// running on a missing source.
		GeoJsonSource routeSource = (GeoJsonSource) style.getSourceAs(ROUTE_SOURCE_ID_0);
		if (routeSource != null) {
			routeSource.setGeoJson(routeJSON);
		}

		// Frames only the filtered tours, with 150 px padding, in 250 ms.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (var w : filteredTours) {
			bounds.include(new LatLng(w.getLocation().getLatitude(), w.getLocation().getLongitude()));
		}
		mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 150), 250);
	}

	/**
	 * Draws one path's route from a raw GeoJSON resource as two line layers over one source: a
	 * wider border colour underneath and the path colour on top. Both layers go into
	 * routeStrokeLayers and routeLayers at the next free position.
	 */
	private void drawRoute(String routeSourceID, String routeLayerID, Style style, int sourceResID, int routeColor, int borderColor) {
		style.addSource(new GeoJsonSource(routeSourceID, FeatureCollection.fromFeatures(new Feature[] {})));

		// The border layer's id gets the _stroke suffix, so onMapClick, which queries only the
		// plain id, tests just the inner line.
		LineLayer routeLayerStroke = new LineLayer(routeLayerID + "_stroke", routeSourceID);
		routeLayerStroke.setProperties(
				lineCap(Property.LINE_CAP_ROUND),
				lineJoin(Property.LINE_JOIN_ROUND),
				lineWidth(10f),
				lineColor(getResources().getColor(borderColor))
		);

		style.addLayer(routeLayerStroke);
		routeStrokeLayers.add(routeLayerStroke);

		LineLayer routeLayer = new LineLayer(routeLayerID, routeSourceID);
		routeLayer.setProperties(
				lineCap(Property.LINE_CAP_ROUND),
				lineJoin(Property.LINE_JOIN_ROUND),
				lineWidth(7f),
				lineColor(getResources().getColor(routeColor))
		);

		style.addLayer(routeLayer);
		routeLayers.add(routeLayer);

		GeoJsonSource routeSource1 = (GeoJsonSource) style.getSourceAs(routeSourceID);
		if (routeSource1 != null) {
			// If the resource cannot be loaded, the source keeps its empty collection and the
			// layers draw nothing, yet they still hold their position in the lists.
			String geoJSONData = Utils.loadGeoJSONString(this, sourceResID);
			if (geoJSONData != null) {
				routeSource1.setGeoJson(geoJSONData);
			}
		}
	}


	/**
	 * Draws a path's small waypoint icons, hidden at first, and widens the shared camera bounds
	 * with every point it keeps.
	 */
	private void drawSimpleWaypoints(String iconSourceID, String iconLayerID, Style style, String icon_waypoint_image_id, int drawable, List<TourWrapper> pathwps) {
		List<Feature> onSiteFeatureList = new ArrayList<>();

		for (var wp: pathwps) {
			// Skips plain WAYPOINT tours and any start POI named End, so only content stops and
			// start points get a simple icon.
			if (wp.getPayload() != TourWrapper.TourType.WAYPOINT && !(wp.isStartPOI() && wp.getName().equals("End"))) {
				Feature waypoint = Feature.fromGeometry(Point.fromLngLat(wp.getLocation().getLongitude(), wp.getLocation().getLatitude()));
				onSiteFeatureList.add(waypoint);
				boundsBuilder.include(new LatLng(wp.getLocation().getLatitude(), wp.getLocation().getLongitude()));
			}
		}

		// FeatureCollection.fromFeatures takes an array, so the list is copied into one of the
		// same size; an empty list yields an empty source.
		Feature onSiteWaypointsArr[] = new Feature[onSiteFeatureList.size()];
		onSiteFeatureList.toArray(onSiteWaypointsArr);
		style.addSource(new GeoJsonSource(iconSourceID, FeatureCollection.fromFeatures(onSiteWaypointsArr)));
		// The drawable is registered under this path's own image name before the layer that refers
		// to it is added.
		style.addImage(icon_waypoint_image_id, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(drawable)), false);

		// Created hidden; the zoom logic shows it only in the middle band and only while the
		// path's flag is true. Ignore-placement and allow-overlap keep every icon drawn even when
		// icons or labels collide.
		SymbolLayer iconWaypointsLayer = new SymbolLayer(iconLayerID, iconSourceID)
				.withProperties(
						PropertyFactory.visibility(Property.NONE),
						PropertyFactory.iconImage(icon_waypoint_image_id),
						PropertyFactory.iconIgnorePlacement(true),
						PropertyFactory.iconAllowOverlap(true),
						PropertyFactory.iconOffset(new Float[] {0f, 0f})
				);

		style.addLayer(iconWaypointsLayer);
		// The layer and its flag are appended together, so both lists keep the same index for this
		// path.
		waypointSimpleIconLayers.add(iconWaypointsLayer);
		pathIconsLayerVisibility.add(true);
	}

	/**
	 * Splits a path's tours by payload into AUDIO, VR, AR, PV and START features, each in its own
	 * source, then draws a filled circle under all of them plus one type icon per kind. Tours with
	 * any other payload are left out.
	 */
	private void drawFullWaypoints(String iconSourceID, String iconLayerID, Style style, String icon_circle_waypoint_image_id, int drawable, List<TourWrapper> pathwps, boolean on_filled_bg) {
		List<Feature> filteredFeatureList = new ArrayList<>();

		List<Feature> audioFeatList = new ArrayList<>();
		List<Feature> vrFeatList = new ArrayList<>();
		List<Feature> arFeatList = new ArrayList<>();
		List<Feature> videoFeatList = new ArrayList<>();
		List<Feature> startFeatList = new ArrayList<>();

		for (var wp: pathwps) {
			Feature waypoint = Feature.fromGeometry(Point.fromLngLat(wp.getLocation().getLongitude(), wp.getLocation().getLatitude()));

			if (wp.getPayload() == TourWrapper.TourType.AUDIO) {
				audioFeatList.add(waypoint);
				// Each kept feature goes both into its type list and into the circle list, so
				// every type icon sits on a circle.
				filteredFeatureList.add(waypoint);
			} else if (wp.getPayload() == TourWrapper.TourType.VR) {
				vrFeatList.add(waypoint);
				filteredFeatureList.add(waypoint);
			} else if (wp.getPayload() == TourWrapper.TourType.AR) {
				arFeatList.add(waypoint);
				filteredFeatureList.add(waypoint);
			} else if (wp.getPayload() == TourWrapper.TourType.PV) {
				videoFeatList.add(waypoint);
				filteredFeatureList.add(waypoint);
			} else if (wp.getPayload() == TourWrapper.TourType.START) {
				startFeatList.add(waypoint);
				// START tours also get a circle here, and a separate start icon from the _start
				// source below.
				filteredFeatureList.add(waypoint);
			}
		}

		Feature onSiteWaypointsArr[] = new Feature[filteredFeatureList.size()];
		filteredFeatureList.toArray(onSiteWaypointsArr);
		style.addSource(new GeoJsonSource(iconSourceID, FeatureCollection.fromFeatures(onSiteWaypointsArr)));

		Feature audioFeatArr[] = new Feature[audioFeatList.size()];
		audioFeatList.toArray(audioFeatArr);
		style.addSource(new GeoJsonSource(iconSourceID + "_audio", FeatureCollection.fromFeatures(audioFeatArr)));

		Feature vrFeatArr[] = new Feature[vrFeatList.size()];
		vrFeatList.toArray(vrFeatArr);
		style.addSource(new GeoJsonSource(iconSourceID + "_vr", FeatureCollection.fromFeatures(vrFeatArr)));

		Feature arFeatArr[] = new Feature[arFeatList.size()];
		arFeatList.toArray(arFeatArr);
		style.addSource(new GeoJsonSource(iconSourceID + "_ar", FeatureCollection.fromFeatures(arFeatArr)));

		Feature vidFeatArr[] = new Feature[videoFeatList.size()];
		videoFeatList.toArray(vidFeatArr);
		style.addSource(new GeoJsonSource(iconSourceID + "_pv", FeatureCollection.fromFeatures(vidFeatArr)));

		Feature startFeatArr[] = new Feature[startFeatList.size()];
		startFeatList.toArray(startFeatArr);
		style.addSource(new GeoJsonSource(iconSourceID + "_start", FeatureCollection.fromFeatures(startFeatArr)));

		style.addImage(icon_circle_waypoint_image_id, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(drawable)), false);

		// Holds the circle layer and the four type layers, in that order. All five start hidden
		// and are switched as one group by the zoom logic.
		List<Layer> fullIconLayers = new ArrayList<>();

		// The circle is drawn at 1.5 times its bitmap size and the type icons at 1, so a type icon
		// fits inside its circle. The circle layer is added first, so it lies underneath.
		SymbolLayer iconCircleWaypointsLayer = new SymbolLayer(iconLayerID, iconSourceID)
				.withProperties(
						PropertyFactory.visibility(Property.NONE),
						PropertyFactory.iconImage(icon_circle_waypoint_image_id),
						PropertyFactory.iconIgnorePlacement(true),
						PropertyFactory.iconAllowOverlap(true),
						PropertyFactory.iconSize(1.5f),
						PropertyFactory.iconOffset(new Float[] {0f, 0f})
				);

		style.addLayer(iconCircleWaypointsLayer);
		fullIconLayers.add(iconCircleWaypointsLayer);

		SymbolLayer audioLayer = new SymbolLayer(iconLayerID + "_icon_type_audio", iconSourceID + "_audio")
				.withProperties(
						PropertyFactory.visibility(Property.NONE),
						PropertyFactory.iconImage(on_filled_bg ? ID_ICON_AUDIO_WHITE : ID_ICON_AUDIO_GRAY),
						PropertyFactory.iconIgnorePlacement(true),
						PropertyFactory.iconAllowOverlap(true),
						PropertyFactory.iconSize(1f),
						PropertyFactory.iconOffset(new Float[] {0f, 0f})
				);

		style.addLayer(audioLayer);
		fullIconLayers.add(audioLayer);

		SymbolLayer vrLayer = new SymbolLayer(iconLayerID + "_icon_type_vr", iconSourceID + "_vr")
				.withProperties(
						PropertyFactory.visibility(Property.NONE),
						PropertyFactory.iconImage(on_filled_bg ? ID_ICON_VR_WHITE : ID_ICON_VR_GRAY),
						PropertyFactory.iconIgnorePlacement(true),
						PropertyFactory.iconAllowOverlap(true),
						PropertyFactory.iconSize(1f),
						PropertyFactory.iconOffset(new Float[] {0f, 0f})
				);

		style.addLayer(vrLayer);
		fullIconLayers.add(vrLayer);

		SymbolLayer arLayer = new SymbolLayer(iconLayerID + "_icon_type_ar", iconSourceID + "_ar")
				.withProperties(
						PropertyFactory.visibility(Property.NONE),
						PropertyFactory.iconImage(on_filled_bg ? ID_ICON_AR_WHITE : ID_ICON_AR_GRAY),
						PropertyFactory.iconIgnorePlacement(true),
						PropertyFactory.iconAllowOverlap(true),
						PropertyFactory.iconSize(1f),
						PropertyFactory.iconOffset(new Float[] {0f, 0f})
				);

		style.addLayer(arLayer);
		fullIconLayers.add(arLayer);

		SymbolLayer videoLayer = new SymbolLayer(iconLayerID + "_icon_type_pv", iconSourceID + "_pv")
				.withProperties(
						PropertyFactory.visibility(Property.NONE),
						PropertyFactory.iconImage(on_filled_bg ? ID_ICON_VP_WHITE : ID_ICON_VP_GRAY),
						PropertyFactory.iconIgnorePlacement(true),
						PropertyFactory.iconAllowOverlap(true),
						PropertyFactory.iconSize(1f),
						PropertyFactory.iconOffset(new Float[] {0f, 0f})
				);

		style.addLayer(videoLayer);
		fullIconLayers.add(videoLayer);

		// The group is appended before the start layer, which is not part of it and so is never
		// touched by the zoom logic.
		waypointFullIconLayers.add(fullIconLayers);

		// No visibility property is set, so the start icon shows from the outset at any zoom. Only
		// changeRouteAndStartWaypointLayersVisibility hides it, together with its route; it is
		// drawn at half its bitmap size.
		SymbolLayer startLayer = new SymbolLayer(iconLayerID + "_icon_type_start", iconSourceID + "_start")
				.withProperties(
						PropertyFactory.iconImage(ID_ICON_START),
						PropertyFactory.iconIgnorePlacement(true),
						PropertyFactory.iconAllowOverlap(true),
						PropertyFactory.iconSize(0.5f),
						PropertyFactory.iconOffset(new Float[] {0f, 0f})
				);

		style.addLayer(startLayer);
		startWaypointLayers.add(startLayer);
	}

	/**
	 * Back, and any id not listed, finish without setting a result. Each arrow button finishes
	 * with RESULT_OK and its zero-based index, so button_arrow_path3 returns 2.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backButton:
				finish();
				break;
			case R.id.expand_filter:
				toggleExpandedView();
				break;

			case R.id.button_arrow_path1:
				setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH_KEY_EXTRA, 0));
				finish();
				break;
			case R.id.button_arrow_path2:
				setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH_KEY_EXTRA, 1));
				finish();
				break;
			case R.id.button_arrow_path3:
				setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH_KEY_EXTRA, 2));
				finish();
				break;
			case R.id.button_arrow_path4:
				setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH_KEY_EXTRA, 3));
				finish();
				break;
			case R.id.button_arrow_path5:
				setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH_KEY_EXTRA, 4));
				finish();
				break;
			default:
				finish();
				break;
		}
	}

	/**
	 * VISIBLE becomes GONE, which also frees the layout space; any other state, including
	 * INVISIBLE, becomes VISIBLE.
	 */
	private void toggleExpandedView() {
		int visibility = expandedFilterView.getVisibility();
		if (visibility == View.VISIBLE) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}

		expandedFilterView.setVisibility(visibility);
	}

	/**
	 * Handles a user toggle for one path. It stores the path's flag, tints its filter row with the
	 * path colour or grey, darkens or greys its name, and shows or hides its route and start
	 * layers directly.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// A single empty state set matches every state, so each list built this way is one flat
		// colour.
		ColorStateList greyCSL = new ColorStateList(
				new int[][]{
						new int [] {}
				},
				new int[] {
						ContextCompat.getColor(this, R.color.background_light_grey)
				}
		);

		// Path 1's "on" colour; the other paths build their own colour inside their case.
		ColorStateList primaryCSL = new ColorStateList(
				new int[][]{
						new int [] {}
				},
				new int[] {
						ContextCompat.getColor(this, R.color.path1)
				}
		);

		switch (compoundButton.getId()) {
			case R.id.toggle_visibility_path1:
				// The flag must be stored before the zoom refresh at the end of this method, which
				// reads it for the icon layers.
				pathIconsLayerVisibility.set(0, isChecked);
				((RelativeLayout) findViewById(R.id.filter_bg_path1)).setBackgroundTintList(isChecked ? primaryCSL : greyCSL);
				TextView path1NTV = findViewById(R.id.path1_nameTV);
				if (isChecked) {
					path1NTV.setTextColor(ContextCompat.getColor(this, R.color.title_grey));
				} else {
					path1NTV.setTextColor(ContextCompat.getColor(this,R.color.text_grey));
				}

				// Route and start layers do not depend on zoom, so they are switched here rather
				// than in the zoom refresh.
				changeRouteAndStartWaypointLayersVisibility(0, isChecked? Property.VISIBLE : Property.NONE);
				break;
			case R.id.toggle_visibility_path2:
				pathIconsLayerVisibility.set(1, isChecked);
				ColorStateList path2CSL = new ColorStateList(
						new int[][]{
								new int [] {}
						},
						new int[] {
								ContextCompat.getColor(this, R.color.path2)
						}
				);
				((RelativeLayout) findViewById(R.id.filter_bg_path2)).setBackgroundTintList(isChecked ? path2CSL : greyCSL);
				TextView path2NTV = findViewById(R.id.path2_nameTV);
				if (isChecked) {
					path2NTV.setTextColor(ContextCompat.getColor(this, R.color.title_grey));
				} else {
					path2NTV.setTextColor(ContextCompat.getColor(this,R.color.text_grey));
				}

				changeRouteAndStartWaypointLayersVisibility(1, isChecked? Property.VISIBLE : Property.NONE);
				break;
			case R.id.toggle_visibility_path3:
				pathIconsLayerVisibility.set(2, isChecked);
				ColorStateList path3CSL = new ColorStateList(
						new int[][]{
								new int [] {}
						},
						new int[] {
								ContextCompat.getColor(this, R.color.path3)
						}
				);
				((RelativeLayout) findViewById(R.id.filter_bg_path3)).setBackgroundTintList(isChecked ? path3CSL : greyCSL);
				TextView path3NTV = findViewById(R.id.path3_nameTV);
				if (isChecked) {
					path3NTV.setTextColor(ContextCompat.getColor(this, R.color.title_grey));
				} else {
					path3NTV.setTextColor(ContextCompat.getColor(this,R.color.text_grey));
				}

				changeRouteAndStartWaypointLayersVisibility(2, isChecked? Property.VISIBLE : Property.NONE);
				break;
			case R.id.toggle_visibility_path4:
				pathIconsLayerVisibility.set(3, isChecked);
				ColorStateList path4CSL = new ColorStateList(
						new int[][]{
								new int [] {}
						},
						new int[] {
								ContextCompat.getColor(this, R.color.path4)
						}
				);
				((RelativeLayout) findViewById(R.id.filter_bg_path4)).setBackgroundTintList(isChecked ? path4CSL : greyCSL);
				TextView path4NTV = findViewById(R.id.path4_nameTV);
				if (isChecked) {
					path4NTV.setTextColor(ContextCompat.getColor(this, R.color.title_grey));
				} else {
					path4NTV.setTextColor(ContextCompat.getColor(this,R.color.text_grey));
				}

				changeRouteAndStartWaypointLayersVisibility(3, isChecked? Property.VISIBLE : Property.NONE);
				break;
			case R.id.toggle_visibility_path5:
				pathIconsLayerVisibility.set(4, isChecked);
				ColorStateList path5CSL = new ColorStateList(
						new int[][]{
								new int [] {}
						},
						new int[] {
								ContextCompat.getColor(this, R.color.path5)
						}
				);
				((RelativeLayout) findViewById(R.id.filter_bg_path5)).setBackgroundTintList(isChecked ? path5CSL : greyCSL);
				TextView path5NTV = findViewById(R.id.path5_nameTV);
				if (isChecked) {
					path5NTV.setTextColor(ContextCompat.getColor(this, R.color.title_grey));
				} else {
					path5NTV.setTextColor(ContextCompat.getColor(this,R.color.text_grey));
				}

				changeRouteAndStartWaypointLayersVisibility(4, isChecked? Property.VISIBLE : Property.NONE);
				break;
			default:
				break;
		}

		// Reapplies the zoom bands so that the toggled path's icon layers follow its new flag at
		// once, instead of waiting for the next camera move.
		setIconLayersVisibilityBasedOnZoomLevel();

	}

	/**
	 * When a path was preselected, hides and unchecks every other path and frames the chosen one.
	 * In every case it then attaches the toggle listeners.
	 */
	private void selectPath() {
		if (selectedPath >= 0) {
			ColorStateList colorCSL = new ColorStateList(
					new int[][]{
							new int[]{}
					},
					new int[]{
							ContextCompat.getColor(this, R.color.background_light_grey)
					}
			);

			// Walks the five path positions 0 to 4 and switches off each one other than
			// selectedPath.
			for (int i = 0; i < 5; i++) {
				if (i != selectedPath) {
					pathIconsLayerVisibility.set(i, false);
					switch (i) {
						case 0:
							((RelativeLayout) findViewById(R.id.filter_bg_path1)).setBackgroundTintList(colorCSL);
							((TextView) findViewById(R.id.path1_nameTV)).setTextColor(ContextCompat.getColor(this, R.color.text_grey));
							// Listeners are not attached yet, so setChecked here does not reach
							// onCheckedChanged; the flag, tint, text colour and layers are set by
							// hand instead.
							path1TB.setChecked(false);
							break;
						case 1:
							((RelativeLayout) findViewById(R.id.filter_bg_path2)).setBackgroundTintList(colorCSL);
							((TextView) findViewById(R.id.path2_nameTV)).setTextColor(ContextCompat.getColor(this, R.color.text_grey));
							path2TB.setChecked(false);
							break;
						case 2:
							((RelativeLayout) findViewById(R.id.filter_bg_path3)).setBackgroundTintList(colorCSL);
							((TextView) findViewById(R.id.path3_nameTV)).setTextColor(ContextCompat.getColor(this, R.color.text_grey));
							path3TB.setChecked(false);
							break;
						case 3:
							((RelativeLayout) findViewById(R.id.filter_bg_path4)).setBackgroundTintList(colorCSL);
							((TextView) findViewById(R.id.path4_nameTV)).setTextColor(ContextCompat.getColor(this, R.color.text_grey));
							path4TB.setChecked(false);
							break;
						case 4:
							((RelativeLayout) findViewById(R.id.filter_bg_path5)).setBackgroundTintList(colorCSL);
							((TextView) findViewById(R.id.path5_nameTV)).setTextColor(ContextCompat.getColor(this, R.color.text_grey));
							path5TB.setChecked(false);
							break;
						default:
							break;
					}

					// Hides the route and start icon of the unselected path; its icon layers
					// follow the false flag in the zoom refresh below.
					changeRouteAndStartWaypointLayersVisibility(i, Property.NONE);
				}

				// Built inside the loop, so each of the five passes eases the camera to the same
				// bounds.
				LatLngBounds.Builder bounds = new LatLngBounds.Builder();

				// Path 1 has only its start point, so two points a ten-millionth of a degree apart
				// give the bounds a non-zero extent, framed here with 400 px padding.
				if (selectedPath == 0) {
					// per il percorso 1 inquadro solo il punto di partenza
					bounds.include(new LatLng(45.9555532,  13.6019698));
					bounds.include(new LatLng(45.9555533,  13.6019699));
					mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 400), 500);
				} else {
					// Any other path is framed on all of its tours, taken directly from the
					// application's list at selectedPath.
					Path p = ((IsonzoXRApplication) getApplication()).paths.get(selectedPath);

					for (TourWrapper w : p.getTours()) {
						bounds.include(new LatLng(w.getLocation().getLatitude(), w.getLocation().getLongitude()));
					}

					mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 150), 500);
				}
			}

			// Applies the new false flags to the icon layers at the current zoom.
			setIconLayersVisibilityBasedOnZoomLevel();

		}

		// Attached only now, after any programmatic unchecking above, so every later call to
		// onCheckedChanged comes from a user toggle.
		path1TB.setOnCheckedChangeListener(this);
		path2TB.setOnCheckedChangeListener(this);
		path3TB.setOnCheckedChangeListener(this);
		path4TB.setOnCheckedChangeListener(this);
		path5TB.setOnCheckedChangeListener(this);
	}

	/**
	 * pathIndex is a path position from 0 to 4. Each list's size is checked first, so an index
	 * beyond what was drawn is ignored rather than throwing.
	 */
	private void changeRouteAndStartWaypointLayersVisibility(int pathIndex, String visibility) {
		if (pathIndex < routeStrokeLayers.size()) {
			routeStrokeLayers.get(pathIndex).setProperties(PropertyFactory.visibility(visibility));
		}

		if (pathIndex < routeLayers.size()) {
			routeLayers.get(pathIndex).setProperties(PropertyFactory.visibility(visibility));
		}

		if (pathIndex < startWaypointLayers.size()) {
			startWaypointLayers.get(pathIndex).setProperties(PropertyFactory.visibility(visibility));
		}
	}

	/**
	 * Picks one of three zoom bands and sets the icon layers. Above 13.5, full groups follow each
	 * path's flag and simple icons are hidden; above 12 up to 13.5, simple icons follow the flags
	 * and full groups are hidden; at 12 and below all are hidden. Route, border and start layers
	 * are not touched here. Example: at zoom 13 with only flag 0 true, just path 1's simple icons
	 * show.
	 */
	final void setIconLayersVisibilityBasedOnZoomLevel() {
		if (mapboxMap.getCameraPosition().zoom > WAYPOINT_FULL_ZOOM_THRESHOLD) {
			for (int i = 0; i < waypointSimpleIconLayers.size(); i++) {
				waypointSimpleIconLayers.get(i).setProperties(PropertyFactory.visibility(Property.NONE));
			}

			for (int i = 0; i < waypointFullIconLayers.size(); i++) {
				for (var layer : waypointFullIconLayers.get(i)) {
					// i indexes both the group list and the flag list, which were filled in the
					// same path order.
					layer.setProperties(
							pathIconsLayerVisibility.get(i) ?
									PropertyFactory.visibility(Property.VISIBLE) :
									PropertyFactory.visibility(Property.NONE)
					);
				}
			}

		} else if (mapboxMap.getCameraPosition().zoom > WAYPOINT_ZOOM_THRESHOLD) {
			for (int i = 0; i < waypointSimpleIconLayers.size(); i++) {
				waypointSimpleIconLayers.get(i).setProperties(
						pathIconsLayerVisibility.get(i) ?
								PropertyFactory.visibility(Property.VISIBLE) :
								PropertyFactory.visibility(Property.NONE)
				);
			}

			for (List<Layer> layerList : waypointFullIconLayers) {
				for (var layer : layerList) {
					layer.setProperties(PropertyFactory.visibility(Property.NONE));
				}
			}

		} else {
			for (int i = 0; i < waypointSimpleIconLayers.size(); i++) {
				waypointSimpleIconLayers.get(i).setProperties(PropertyFactory.visibility(Property.NONE));
			}

			for (List<Layer> layerList : waypointFullIconLayers) {
				for (var layer : layerList) {
					layer.setProperties(PropertyFactory.visibility(Property.NONE));
				}
			}
		}
	}


	/**
	 * Tests a 20 by 20 px square around the tap against each inner route layer, from path 5 down
	 * to path 1, and opens the dialog for the first hit, so the higher-numbered path wins where
	 * routes overlap. Hidden routes are not rendered and so cannot be hit. Returning true consumes
	 * the click, and false lets it pass on.
	 */
	@Override
	public boolean onMapClick(@NonNull LatLng latLng) {
		final PointF pixel = mapboxMap.getProjection().toScreenLocation(latLng);
		// The tolerance is 10 screen pixels each way from the tap point, measured after projecting
		// the tapped coordinate to the screen.
		final float pointTolerance = 10f;
		RectF touchRegion = new RectF(pixel.x - pointTolerance, pixel.y - pointTolerance,
				pixel.x + pointTolerance, pixel.y + pointTolerance);
		List<Feature> features = mapboxMap.queryRenderedFeatures(touchRegion, ROUTE_LAYER_ID_5);
		if (features.size() > 0) {
			openNavigateDialog(4);
			return true;
		}

		features = mapboxMap.queryRenderedFeatures(touchRegion, ROUTE_LAYER_ID_4);
		if (features.size() > 0) {
			openNavigateDialog(3);
			return true;
		}

		features = mapboxMap.queryRenderedFeatures(touchRegion, ROUTE_LAYER_ID_3);
		if (features.size() > 0) {
			openNavigateDialog(2);
			return true;
		}

		features = mapboxMap.queryRenderedFeatures(touchRegion, ROUTE_LAYER_ID_2);
		if (features.size() > 0) {
			openNavigateDialog(1);
			return true;
		}

		features = mapboxMap.queryRenderedFeatures(touchRegion, ROUTE_LAYER_ID_1);
		if (features.size() > 0) {
			openNavigateDialog(0);
			return true;
		}

		return false;
	}

	/**
	 * Builds a two-line text of the form label: value, first the path's style and then its length.
	 * The dialog is titled with the path's resource name and tinted in the path's colour.
	 */
	private void openNavigateDialog(int pathIndex) {
		String descText = "";
		descText += getString(R.string.pathStyle);
		descText += ": ";
		descText += Utils.storyType(this, pathIndex);
		descText += "\n";
		descText += getString(R.string.length);
		descText += ": ";
		descText += Utils.pathLengthString(pathIndex);
		CustomDialog dialog = new CustomDialog(this, Utils.pathResourceName(pathIndex) , descText, null);
		dialog.setPositiveButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Activity activity = MapBoxMapOverviewActivity.this;
				// Confirming returns the path index as the result; the dialog is dismissed before
				// finish, so no window is left attached to the finishing activity.
				activity.setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH_KEY_EXTRA, pathIndex));
				dialog.dismiss();
				activity.finish();
			}
		});
		// Cancelable, so the back key closes the dialog and this screen stays open with no result
		// set.
		dialog.setCancelable(true);
		dialog.setDialogTint(Utils.pathColorID(pathIndex));
		dialog.setPositiveButtonText(getString(R.string.navigate_to_path_continue));
		dialog.show();
	}
}
