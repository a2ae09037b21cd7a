/*
 * Shows points of interest on an offline map, lets the user pick one for a short preview and then
 * a full dialog, and narrows the points by distance and by area. Once the map is ready, its style
 * is loaded, the icon images are registered, a SymbolManager is built and every tip from
 * PromoturismoDataManager is drawn as a symbol. The camera is then fitted around those symbols and
 * the last known location. The two filter dialogs write the shared filterDistance and filterAreas
 * fields, and both the dialogs and drawTipsOnMap use getFilteredTips to decide which tips are
 * visible. The selected symbol is kept in selectedSymbol and gets its normal icon back when the
 * preview is replaced or the detail dialog is dismissed.
 */
package it.ikon.isonzoxr.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.camera.CameraPosition;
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
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.squareup.picasso.Picasso;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.PromoturismoTip;
import it.ikon.isonzoxr.models.Tip;
import it.ikon.isonzoxr.offlinemaps.OfflineUtils;
import it.ikon.isonzoxr.service.PromoturismoDataManager;
import it.ikon.isonzoxr.ui.CustomComponents.CustomRoundedButton;
import it.ikon.isonzoxr.ui.ExplorationActivity;
import it.ikon.isonzoxr.utils.CustomWebChromeClient;
import it.ikon.isonzoxr.utils.NavigationUtils;
import it.ikon.isonzoxr.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements OnMapReadyCallback so that onViewCreated can pass itself to getMapAsync. Map objects
 * such as symbolManager are only non-null after onMapReady and its style callback have run, so any
 * code that draws on the map must wait for that point.
 */
public class MapBoxExploreFragment extends Fragment implements OnMapReadyCallback {
    protected MapView mapView;
    /**
     * Stays null until onMapReady assigns it. The recenter button listener and the camera fit rely
     * on it, so they are registered inside onMapReady.
     */
    protected MapboxMap mapboxMap;
    /**
     * Updated only between onResume and onPause by the application's location manager. It stays
     * null until the first fix arrives, and while it is null the recenter button does nothing and
     * getFilteredTips applies no distance check.
     */
    Location lastKnownLocation;
    /**
     * Created in the style-loaded callback, after every icon id it uses has been added to the
     * style. drawTipsOnMap and deselectSymbol call into it, so neither may run before the style
     * has loaded.
     */
    SymbolManager symbolManager;
    private CustomRoundedButton recenterB, distanceFilterB, areaFilterB;
    private LinearLayout tipSelectionLL;
    private AppCompatImageButton openTipB;
    private TextView titleTV, textTV;
    private WebView tipWebview;
    /**
     * Shared by the distance dialog and the area dialog and replaced each time either one opens.
     * The chip click handlers look up the count button through this field, so those handlers
     * assume it points at the area dialog that is currently shown.
     */
    Dialog filterDialog;
    /*FILTERS*/
    private int filterDistance = 100;
    /**
     * The committed set of areas, which starts with all ten areas. The area dialog shows no chip
     * for ospitalita, so whether that area is in the list is never changed from the dialog.
     */
    ArrayList<Tip.Area> filterAreas = new ArrayList<>(Arrays.asList(Tip.Area.ospitalita, Tip.Area.enogastronomia, Tip.Area.grande_guerra, Tip.Area.arte_cultura, Tip.Area.storia_tradizioni, Tip.Area.natura, Tip.Area.borghi_dimore_storiche, Tip.Area.biografie, Tip.Area.cambiamenti_climatici, Tip.Area.flora_fauna));
    /**
     * A working copy of filterAreas that the area dialog's chips toggle. The button in that dialog
     * commits it by assigning this same list object to filterAreas, and closing the dialog any
     * other way drops the edits.
     */
    private ArrayList<Tip.Area> tempFilterAreas;
    /**
     * drawTipsOnMap rebuilds this builder from every drawn tip. onMapReady then adds the user's
     * position and builds the bounds that the camera is eased to.
     */
    private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    private List<List<Layer>> waypointFullIconLayers = new ArrayList<>();
    /**
     * The symbol that currently shows its active icon, or null when nothing is selected. It is set
     * by the symbol click listener and cleared by deselectSymbol.
     */
    Symbol selectedSymbol = null;
    /**
     * Style image ids. The style-loaded callback registers each id with a drawable, and getTipIcon
     * returns one of them for each tip area, so a new area needs a constant, a registration and a
     * switch case.
     */
    protected static final String ID_ICON_WAR = "icon_war";
    protected static final String ID_ICON_FLOWER = "icon_flower";
    protected static final String ID_ICON_FOOD = "icon_food";
    protected static final String ID_ICON_ANIMALS = "icon_animals";
    protected static final String ID_ICON_ART = "icon_art";
    protected static final String ID_ICON_BED = "icon_bed";
    protected static final String ID_ICON_CITY = "icon_city";
    protected static final String ID_ICON_HISTORY = "icon_history";
    private static final String ID_ICON_FEATHER = "icon_feather";
    private static final String ID_ICON_CLIMA = "icon_clima";
    protected static final String ID_ICON_WAR_ACTIVE = "icon_war_active";
    protected static final String ID_ICON_FLOWER_ACTIVE = "icon_flower_active";
    protected static final String ID_ICON_FOOD_ACTIVE = "icon_food_active";
    protected static final String ID_ICON_ANIMALS_ACTIVE = "icon_animals_active";
    protected static final String ID_ICON_ART_ACTIVE = "icon_art_active";
    protected static final String ID_ICON_BED_ACTIVE = "icon_bed_active";
    protected static final String ID_ICON_CITY_ACTIVE = "icon_city_active";
    protected static final String ID_ICON_HISTORY_ACTIVE = "icon_history_active";
    private static final String ID_ICON_FEATHER_ACTIVE = "icon_feather_active";
    private static final String ID_ICON_CLIMA_ACTIVE = "icon_clima_active";
    /**
     * The circle images are used by getTipIcon's default case, for areas that have no dedicated
     * icon, including unknown.
     */
    private static final String ID_ICON_SELECTED_CIRCLE = "circle_poi_background_selected";
    private static final String ID_ICON_NORMAL_CIRCLE = "circle_poi_background_normal";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent view, and the views inside it are looked up in
        // onViewCreated.
        View view = inflater.inflate(R.layout.fragment_map_exploration, null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The button fields are wired here, before the map exists. The recenter button gets its
        // listener later in onMapReady, because that listener needs the map.
        super.onViewCreated(view, savedInstanceState);

        //Custom Map Buttons
        recenterB = (CustomRoundedButton) view.findViewById(R.id.center_button);
        distanceFilterB = (CustomRoundedButton) view.findViewById(R.id.distance_button);
        areaFilterB = (CustomRoundedButton) view.findViewById(R.id.areas_button);

        //TIP SELECTION PREVIEW
        tipSelectionLL = (LinearLayout) view.findViewById(R.id.selected_tipLL);
        openTipB = (AppCompatImageButton) view.findViewById(R.id.show_button);
        titleTV = (TextView) view.findViewById(R.id.title);
        textTV = (TextView) view.findViewById(R.id.text);

        //Filter Services
        distanceFilterB.setOnClickListener(view1 -> {
            // Both filter buttons can be tapped before the map has loaded. Confirming either
            // dialog calls drawTipsOnMap, which needs symbolManager from the style callback.
            openDistanceDialog();
        });
        areaFilterB.setOnClickListener(view1 -> {
            openFiltersDialog();
        });
        //Map initialization
        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs every fragment lifecycle event forwarded to it, starting with onCreate
        // here and continuing in onStart through onDestroy below.
        mapView.onCreate(savedInstanceState);
        // The map loads asynchronously and then calls onMapReady on this fragment.
        mapView.getMapAsync(this);

        // Logs a select_content analytics event whose item_id is the name of the path currently
        // selected in the application.
        Bundle bundle = new Bundle();
        bundle.putString("content_type","Map-explore");
        bundle.putString("item_id",String.format("%s",((IsonzoXRApplication)getActivity().getApplication()).getSelectedPath().getName()));
        ((ExplorationActivity) getActivity()).mFirebaseAnalytics.logEvent("select_content", bundle);
    }


    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        // Starts receiving location updates into lastKnownLocation while the fragment is resumed.
        // onPause clears the same callback, so updates stop while the fragment is not visible.
        super.onResume();
        ((IsonzoXRApplication) getActivity().getApplication()).locationManager.setOnLocationUpdated(location -> {
            lastKnownLocation = location;
        });
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((IsonzoXRApplication) getActivity().getApplication()).locationManager.setOnLocationUpdated(null);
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
        // Keeps the map in a field so that ConfigureStyle and the code that fits the camera can
        // reach it.
        this.mapboxMap = mapboxMap;

        // Tapping empty map hides the preview panel. Returning false leaves the click unconsumed,
        // so other click handling on the map still runs.
        mapboxMap.addOnMapClickListener(point -> {
            tipSelectionLL.setVisibility(View.GONE);
            return false;
        });

        // Centres the camera on the most recent fix and keeps the current zoom. Until a fix has
        // arrived the button does nothing.
        recenterB.setOnClickListener(view -> {
            if (lastKnownLocation != null) {
                LatLng point = new LatLng();
                point.setLatitude(lastKnownLocation.getLatitude());
                point.setLongitude(lastKnownLocation.getLongitude());
                CameraPosition position = new CameraPosition.Builder()
                        .target(point)
                        .build();
                mapboxMap.setCameraPosition(position);
            }
        });

        // The style comes from OfflineUtils. The rest of the setup runs in its callback, because
        // images, symbols and the location component all need a loaded Style.
        mapboxMap.setStyle(OfflineUtils.getOfflineMapStyleBuilder(), new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                // Any exception in this setup is caught and logged, and the steps after the
                // failing one are skipped. For example, if ConfigureStyle throws, no icons are
                // registered and no tips are drawn.
                try {
                    ConfigureStyle(style);
                    // Registers one normal and one active image for each area, plus the two circle
                    // images. Each id must exist in the style before a symbol refers to it.
                    style.addImage(ID_ICON_WAR, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_war)), false);
                    style.addImage(ID_ICON_FLOWER, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_flower)), false);
                    style.addImage(ID_ICON_FOOD, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_food)), false);
                    style.addImage(ID_ICON_ANIMALS, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_animal)), false);
                    style.addImage(ID_ICON_ART, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_art)), false);
                    style.addImage(ID_ICON_BED, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_bed)), false);
                    style.addImage(ID_ICON_CITY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_city)), false);
                    style.addImage(ID_ICON_HISTORY, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_history)), false);
                    style.addImage(ID_ICON_FEATHER, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_feather)), false);
                    style.addImage(ID_ICON_CLIMA, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_climate)), false);

                    style.addImage(ID_ICON_WAR_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_war_active)), false);
                    style.addImage(ID_ICON_FLOWER_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_flower_active)), false);
                    style.addImage(ID_ICON_FOOD_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_food_active)), false);
                    style.addImage(ID_ICON_ANIMALS_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_animal_active)), false);
                    style.addImage(ID_ICON_ART_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_art_active)), false);
                    style.addImage(ID_ICON_BED_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_bed_active)), false);
                    style.addImage(ID_ICON_CITY_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_city_active)), false);
                    style.addImage(ID_ICON_HISTORY_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_history_active)), false);
                    style.addImage(ID_ICON_FEATHER_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_feather_active)), false);
                    style.addImage(ID_ICON_CLIMA_ACTIVE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_poi_climate_active)), false);
                    style.addImage(ID_ICON_SELECTED_CIRCLE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_start_poi_active)), false);
                    style.addImage(ID_ICON_NORMAL_CIRCLE, BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.icn_start_poi)), false);
                    // Built only after every image has been added, because the symbols created in
                    // drawTipsOnMap refer to those image ids.
                    symbolManager = new SymbolManager(mapView, mapboxMap, style);
                    // Overlap is allowed for icons and text so that close points are all drawn and
                    // none is hidden by collision handling.
                    symbolManager.setIconAllowOverlap(true);
                    symbolManager.setTextAllowOverlap(true);
                    symbolManager.addClickListener(new OnSymbolClickListener() {
                        @Override
                        public void onAnnotationClick(Symbol symbol) {
                            // The symbol's JSON data is the tip serialized by drawTipsOnMap, so
                            // the click handler rebuilds the Tip from it.
                            Gson gson = new Gson();
                            // Disable selected icon
                            if (selectedSymbol != null) {
                                // The previous symbol is parsed as PromoturismoTip whatever it was
                                // stored as. getTipIcon only reads the area, so this is enough to
                                // choose its normal icon again.
                                Tip selectedTip = gson.fromJson(selectedSymbol.getData(), PromoturismoTip.class);
                                selectedSymbol.setIconImage(getTipIcon(selectedTip, false));
                            }
                            // The JSON decides which class to rebuild. It counts as a
                            // PromoturismoTip when it has no "achievements" member and its
                            // "areetematiche" value is not an empty string. Otherwise it is parsed
                            // as a plain Tip.
                            boolean isPromo = !symbol.getData().getAsJsonObject().has("achievements") && !symbol.getData().getAsJsonObject().get("areetematiche").getAsString().equals("");
                            // Select symbol
                            Tip item = gson.fromJson(symbol.getData(), isPromo ? PromoturismoTip.class : Tip.class);
                            // Switches the tapped symbol to its active icon and remembers it.
                            // update pushes the icon change to the map.
                            symbol.setIconImage(getTipIcon(item, true));
                            selectedSymbol = symbol;
                            symbolManager.update(symbol);
                            //Show tip
                            showTipPreview(item);
                        }
                    });
                    // Draws every tip on the first load. The current filters are only applied when
                    // a filter dialog is confirmed.
                    List<Tip> tips = PromoturismoDataManager.getTips();
                    drawTipsOnMap(tips);

                    // Adds the user's position to the bounds so that the camera fit covers both
                    // the user and the drawn tips.
                    if (lastKnownLocation != null)
                        boundsBuilder.include(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));

                    // Eases the camera over 500 ms so that the built bounds fit with 150 pixels of
                    // padding.
                    mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 150), 500);
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
                }
            }
        });
    }

    /**
     * Turns on the user's location puck in tracking mode, then the compass and map labels in the
     * device language. The location component is activated before the permission check. If neither
     * fine nor coarse location is granted, the method returns early and the compass and
     * localization steps are skipped as well.
     */
    private void ConfigureStyle(Style loadedMapStyle) {
        // The accuracy circle is drawn at 0.3 alpha in the exploration location colour, with a
        // custom foreground drawable for the user's position.
        LocationComponentOptions locationComponentOptions = LocationComponentOptions.builder(getActivity())
                .accuracyAlpha(0.3f)
                .accuracyColor(ContextCompat.getColor(getActivity(), R.color.exploration_location))
                .foregroundDrawable(R.drawable.icon_user_location_red)
                .build();
        // Get an instance of the component
        LocationComponent locationComponent = mapboxMap.getLocationComponent();

        LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(getActivity(), loadedMapStyle)
                .locationComponentOptions(locationComponentOptions)
                .build();

        // Activate with options
        locationComponent.activateLocationComponent(locationComponentActivationOptions);

        // Check if user has granted location permission
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without any location permission, enabling the component is skipped, along with
            // everything after this point.
            return;
        }
        // Enable to make component visible
        locationComponent.setLocationComponentEnabled(true);
        // Set the component's camera mode
        locationComponent.setCameraMode(CameraMode.TRACKING);

        // With location permission granted, TRACKING mode makes the camera follow the user. The
        // compass is then shown through NavigationUtils.
        NavigationUtils.DisplayCompass(mapboxMap);

        /*LOCALIZATION*/
        // Create a Localization plugin with your MapView, MapboxMap, and Style
        LocalizationPlugin localizationPlugin = new LocalizationPlugin(mapView, mapboxMap, loadedMapStyle);
        // A failure while matching the map language to the device is only logged, so the map keeps
        // its default labels.
        try {
            localizationPlugin.matchMapLanguageWithDeviceDefault();
        } catch (RuntimeException exception) {
            Log.d("onMapReady", exception.toString());
        }
    }

    /**
     * Replaces every symbol on the map with one for each tip that has a location. It also rebuilds
     * boundsBuilder from those tips, so the bounds always match what is drawn. Tips without a
     * location are skipped.
     */
    public void drawTipsOnMap(List<Tip> tips) {
        // Removes the previous symbols, including selectedSymbol. selectedSymbol itself is left
        // unchanged.
        symbolManager.deleteAll();
        // A fresh builder drops the points from any earlier draw.
        boundsBuilder = new LatLngBounds.Builder();
        Gson gson = new Gson();
        for (Tip tip : tips) {
            if (tip.getLocation() != null) {
                // Each symbol stores the tip serialized as JSON, using PromoturismoTip for that
                // subclass so that its extra fields are kept. The click listener and
                // deselectSymbol read this data back.
                SymbolOptions options = new SymbolOptions()
                        .withLatLng(new LatLng(tip.getLocation().getLatitude(), tip.getLocation().getLongitude()))
                        .withIconSize(0.8f)
                        .withData(gson.toJsonTree(tip, tip instanceof PromoturismoTip ? PromoturismoTip.class : Tip.class))
                        .withDraggable(false)
                        .withIconImage(getTipIcon(tip, false));
                symbolManager.create(options);
                // The same point is added twice, once from the tip and once from the options, so
                // each drawn tip gives the builder two points.
                boundsBuilder.include(new LatLng(tip.getLocation().getLatitude(), tip.getLocation().getLongitude()));
                boundsBuilder.include(options.getLatLng());
            }
        }
    }

    /**
     * Fills the bottom preview with the tip's HTML title and its area name, and points the open
     * button at this tip. The button's listener is replaced on every call, so it always opens the
     * latest tip shown.
     */
    final void showTipPreview(Tip tip) {
        titleTV.setText(HtmlCompat.fromHtml(tip.getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textTV.setText(Utils.getAreaName(tip.getArea()));
        openTipB.setOnClickListener(view -> {
            openTip(tip);
        });
        // On API 26 and later, the title auto-sizes between 15 and 20 dip in steps of 1 and the
        // area text between 8 and 16 dip. Both stay on one line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            titleTV.setAutoSizeTextTypeUniformWithConfiguration(15, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        }
        titleTV.setLines(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textTV.setAutoSizeTextTypeUniformWithConfiguration(8, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
        }
        textTV.setLines(1);
        tipSelectionLL.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a full-screen dialog with the tip's title, image and HTML text, plus a navigation
     * button. The close button and the dismiss listener both restore the symbol's normal icon.
     * deselectSymbol does nothing once selectedSymbol is null, so calling it from both places is
     * harmless.
     */
    private void openTip(Tip tip) {
        final Context activity = this.getActivity();
        // The dialog is built on the UI thread through the activity.
        getActivity().runOnUiThread(() -> {
            // custom dialog
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.tip_layout);
            // Tints the dialog background with the text_white colour.
            dialog.findViewById(R.id.background).setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.text_white)));
            WindowManager.LayoutParams wmlp;
            wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(dialog.getWindow().getAttributes());
            // The layout params are copied from the window and set to fill the screen. They are
            // only applied after show, further down.
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            (dialog.findViewById(R.id.close_btn)).setOnClickListener(view -> {
                //Deselect the symbol and close the dialog
                deselectSymbol();
                dialog.dismiss();
            });
            dialog.setOnDismissListener(dialogInterface -> {
                //Deselect the symbol
                deselectSymbol();
            });
            //PROMOTURISMO CONTENT
            if (tip instanceof PromoturismoTip) {
                // The PromoturismoTip section of the layout is only made visible for that
                // subclass.
                dialog.findViewById(R.id.promoturismo_content).setVisibility(View.VISIBLE);
            }
            dialog.findViewById(R.id.navigation_button).setVisibility(View.VISIBLE);
            // Navigates to the tip's own location, which stays set after the selection is cleared.
            dialog.findViewById(R.id.navigation_button).setOnClickListener(view -> {
                if (tip.getLocation() != null) {
                    ((ExplorationActivity) getActivity()).navigateToLocation(tip.getLocation().getLatitude(), tip.getLocation().getLongitude());
                }
            });
            TextView title = (TextView) dialog.findViewById(R.id.title);
            // A null title leaves the title view as it is in the layout. Otherwise the HTML is
            // rendered in compact mode.
            String t = tip.getTitle();
            if (t != null)
                title.setText(android.text.Html.fromHtml(t, android.text.Html.FROM_HTML_MODE_COMPACT));
            title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.exploration, null));
            FrameLayout container_webview = (FrameLayout) dialog.findViewById(R.id.webview_container);
            // A new WebView is created for each dialog and stored in tipWebview, so the field
            // always refers to the most recent dialog's view.
            tipWebview = new WebView(getActivity());
            tipWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    String newUrl = url.startsWith("/") ? "https://www.regional-guide.example" + url : url;
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    startActivity(urlIntent);
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // Calls the default handling for SSL errors.
                    super.onReceivedSslError(view, handler, error);
                }
            });
            tipWebview.setWebChromeClient(new CustomWebChromeClient(getActivity()));
            WebSettings webSettings = tipWebview.getSettings();
            // File and content access are on, file URLs get no cross-origin access, and
            // JavaScript, DOM storage and pop-up windows are enabled for the tip's HTML.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Media in the tip can start playing without a user gesture.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            tipWebview.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            // The HTML is loaded with no base URL, so relative links in it reach
            // shouldOverrideUrlLoading as they are written.
            tipWebview.loadDataWithBaseURL(null, tip.getText(), "text/html", "utf-8", null);
            container_webview.addView(tipWebview,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            // The image is loaded once the dialog is showing, because only then does the ImageView
            // have a measured width. A target height of 0 lets Picasso keep the aspect ratio, and
            // centerCrop fills the view.
            dialog.setOnShowListener(dialogInterface -> {
                Picasso.get()
                        .load(tip.getImageUrl())
                        .placeholder(R.drawable.placeholder)
                        .resize(image.getWidth(), 0)
                        .centerCrop()
                        .into(image);
            });

            //show without focus with the app's UI flags, then restore focusability
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(BaseActivity.ui_flags);
            dialog.show();
            // Applies the full-screen layout params and a transparent background after show, then
            // makes the window focusable again.
            dialog.getWindow().setAttributes(wmlp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        });
    }

    /**
     * Shows a slider for the distance filter along with a button that reports how many tips would
     * be visible. The slider only previews a value. filterDistance changes only when the button is
     * pressed, and dismissing the dialog puts the slider back on the committed value.
     */
    private void openDistanceDialog() {
        getActivity().runOnUiThread(() -> {
            // custom dialog
            filterDialog = new Dialog(getActivity());
            // The slider starts at the committed distance, so reopening the dialog shows the
            // current filter.
            filterDialog.setContentView(R.layout.dialog_distance);
            ((SeekBar) filterDialog.findViewById(R.id.distance_seek)).setProgress(filterDistance);
            WindowManager.LayoutParams wmlp;
            wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(filterDialog.getWindow().getAttributes());
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            final Button button = (Button) filterDialog.findViewById(R.id.button);
            // The initial count uses the committed areas and distance, formatted into the
            // view_n_poi string.
            int count = getFilteredTips(filterAreas, filterDistance).size();
            String buttonText = String.format(getResources().getString(R.string.view_n_poi), count);
            button.setText(buttonText);

            ((SeekBar) filterDialog.findViewById(R.id.distance_seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Nothing updates while the thumb is dragged. The label and count change only when
                // the touch ends.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // On release, the label shows the value in km and the count is worked out again
                // for that radius. For example, 30 counts only tips within 30,000 m of the last
                // fix, while any value of 50 or more ignores distance altogether.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    ((TextView) filterDialog.findViewById(R.id.distance_selected)).setText(String.format("%dkm", seekBar.getProgress()));
                    int count = getFilteredTips(filterAreas, seekBar.getProgress()).size();
                    String buttonText = String.format(getResources().getString(R.string.view_n_poi), count);
                    button.setText(buttonText);
                }
            });
            // Commits the slider value, redraws the map with the filtered tips and closes the
            // dialog. The selected areas are not changed here.
            button.setOnClickListener(view -> {
                filterDistance = ((SeekBar) filterDialog.findViewById(R.id.distance_seek)).getProgress();
                drawTipsOnMap(getFilteredTips(filterAreas, filterDistance));
                filterDialog.dismiss();
            });
            // Resets the slider to the committed distance. After a confirm the two values are
            // already equal.
            filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ((SeekBar) filterDialog.findViewById(R.id.distance_seek)).setProgress(filterDistance);
                }
            });
            //show without focus with the app's UI flags, then restore focusability
            filterDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            filterDialog.getWindow().getDecorView().setSystemUiVisibility(BaseActivity.ui_flags);
            filterDialog.show();
            filterDialog.getWindow().setAttributes(wmlp);
            filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            filterDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        });
    }

    /**
     * Shows one chip per area for toggling the area filter, together with a count button. Edits
     * are made on tempFilterAreas and only become the real filter when the button is pressed.
     */
    private void openFiltersDialog() {
        // The copy is taken before the dialog is built, so chip edits do not touch filterAreas
        // until the button commits them.
        tempFilterAreas = new ArrayList<>(filterAreas);
        getActivity().runOnUiThread(() -> {
            // custom dialog
            filterDialog = new Dialog(getActivity());
            filterDialog.setContentView(R.layout.dialog_filters);
            WindowManager.LayoutParams wmlp;
            wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(filterDialog.getWindow().getAttributes());
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            Button button = (Button) filterDialog.findViewById(R.id.button);
            // Commits the edited list as the active filter, redraws with the current distance and
            // closes the dialog.
            button.setOnClickListener(view -> {
                filterAreas = tempFilterAreas;
                drawTipsOnMap(getFilteredTips(filterAreas, filterDistance));
                filterDialog.dismiss();
            });
            // The count first shown uses the committed filter, which matches tempFilterAreas at
            // this point because the copy was just made.
            int count = getFilteredTips(filterAreas, filterDistance).size();
            String buttonText = String.format(getResources().getString(R.string.view_n_poi), count);
            button.setText(buttonText);

            RecyclerView recyclerView = (RecyclerView) filterDialog.findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            // The chip layout wraps up to three chips per row, aligned left and to the top.
            RecyclerView.LayoutManager layoutmanager = ChipsLayoutManager.newBuilder(getActivity())
                    .setChildGravity(Gravity.TOP)
                    .setScrollingEnabled(true)
                    .setMaxViewsInRow(3)
                    .setGravityResolver(position -> Gravity.LEFT)
                    .setOrientation(1)
                    .setRowStrategy(1)
                    .withLastRow(true)
                    .build();
            recyclerView.setLayoutManager(layoutmanager);
            // These are the nine areas offered as chips. ospitalita is not among them.
            Tip.Area[] filters = new Tip.Area[]{
                    Tip.Area.enogastronomia,
                    Tip.Area.grande_guerra,
                    Tip.Area.arte_cultura,
                    Tip.Area.storia_tradizioni,
                    Tip.Area.natura,
                    Tip.Area.borghi_dimore_storiche,
                    Tip.Area.biografie,
                    Tip.Area.cambiamenti_climatici,
                    Tip.Area.flora_fauna
            };
            // creating your adapter and set it to recycler view

            CustomAdapter customAdapter = new CustomAdapter(filters);
            // The adapter reads and toggles tempFilterAreas directly, so each chip tap changes the
            // working copy at once.
            recyclerView.setAdapter(customAdapter);

            //show without focus with the app's UI flags, then restore focusability
            filterDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            filterDialog.getWindow().getDecorView().setSystemUiVisibility(BaseActivity.ui_flags);
            filterDialog.show();
            filterDialog.getWindow().setAttributes(wmlp);
            filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            filterDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        });
    }

    /**
     * Returns the tips from PromoturismoDataManager that have a location and pass both filters.
     * The distance filter only applies when the radius is under 50 km and a last location is
     * known. Tips whose area is unknown pass the area filter whatever the list holds. An empty
     * area list therefore leaves only tips with an unknown area.
     */
    final List<Tip> getFilteredTips(List<Tip.Area> areas, double radius) {
        // Builds a new list on each call, in the same order as the data manager's tips.
        List<Tip> tips = new ArrayList<>();
        for (Tip tip : PromoturismoDataManager.getTips()) {
            //Out of range
            if (tip.getLocation() == null ||
                    (
                            radius < 50 &&
                                    lastKnownLocation != null &&
                                    tip.getLocation() != null &&
                                    lastKnownLocation.distanceTo(tip.getLocation()) > radius * 1000)
            )
                continue;
            //Out of selected areas
            if (tip.getArea() != Tip.Area.unknown && !areas.contains(tip.getArea()))
                continue;
            //ADD
            tips.add(tip);
        }
        // For example, with radius 10 and a fix, a tip 12,000 m away is left out because 12,000 is
        // more than 10 × 1000.
        return tips;
    }

    /**
     * Restores the normal icon on the selected symbol and clears the selection. It does nothing
     * when no symbol is selected.
     */
    private void deselectSymbol() {
        if (selectedSymbol != null) {
            // Parses the data as a plain Tip, which is enough because only the area is needed to
            // choose the icon.
            Tip tip = new Gson().fromJson(selectedSymbol.getData(), Tip.class);
            selectedSymbol.setIconImage(getTipIcon(tip, false));
            // update is needed for the icon change to appear on the map.
            symbolManager.update(selectedSymbol);
            selectedSymbol = null;
        }
    }

    /**
     * Maps a tip's area to the id of one of the images registered in the style callback, choosing
     * the active variant when selected is true. Any area without its own case, including unknown,
     * gets the circle images.
     */
    final String getTipIcon(Tip tip, boolean selected) {
        String iconName;
        switch (tip.getArea()) {
            case ospitalita:
                iconName = selected ? ID_ICON_BED_ACTIVE : ID_ICON_BED;
                break;
            case enogastronomia:
                iconName = selected ? ID_ICON_FOOD_ACTIVE : ID_ICON_FOOD;
                break;
            case grande_guerra:
                iconName = selected ? ID_ICON_WAR_ACTIVE : ID_ICON_WAR;
                break;
            case arte_cultura:
                iconName = selected ? ID_ICON_ART_ACTIVE : ID_ICON_ART;
                break;
            case storia_tradizioni:
                iconName = selected ? ID_ICON_HISTORY_ACTIVE : ID_ICON_HISTORY;
                break;
            case natura:
                iconName = selected ? ID_ICON_FLOWER_ACTIVE : ID_ICON_FLOWER;
                break;
            case borghi_dimore_storiche:
                iconName = selected ? ID_ICON_CITY_ACTIVE : ID_ICON_CITY;
                break;
            case cambiamenti_climatici:
                iconName = selected ? ID_ICON_CLIMA_ACTIVE : ID_ICON_CLIMA;
                break;
            case flora_fauna:
                iconName = selected ? ID_ICON_ANIMALS_ACTIVE : ID_ICON_ANIMALS;
                break;
            case biografie:
                iconName = selected ? ID_ICON_FEATHER_ACTIVE : ID_ICON_FEATHER;
                break;
            default:
                // For example, an unknown-area tip uses the normal circle image, and the selected
                // circle image while it is selected.
                iconName = selected ? ID_ICON_SELECTED_CIRCLE : ID_ICON_NORMAL_CIRCLE;
                break;
        }
        return iconName;
    }

    /*CUSTOM Recycler view*/
    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {

        /**
         * The fixed list of areas, one per chip, in the order in which they appear.
         */
        private Tip.Area[] areas;

        public CustomAdapter(Tip.Area[] dataset) {
            areas = dataset;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout view;

            public ImageView category_image;

            public TextView category_name;

            /**
             * Looks up the chip's icon and label once, when the holder is created, so binding does
             * not search the view tree again.
             */
            public MyViewHolder(FrameLayout v) {
                super(v);
                view = v;
                category_image = (ImageView) view.findViewById(R.id.category_image);
                category_name = (TextView) view.findViewById(R.id.category_name);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.filter_chip, parent, false);

            // Each chip is inflated from filter_chip with its parent, so its layout params come
            // from the RecyclerView, but it is not attached yet.
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // - get element from the dataset at this position
            // - replace the contents of the view with that element
            Tip.Area area = areas[position];
            // A chip is fully opaque while its area is in the working copy and drawn at 0.3 alpha
            // when it is not.
            holder.view.setAlpha(tempFilterAreas.contains(area) ? 1 : 0.3f);
            holder.category_image.setImageResource(Utils.getAreaFilterIcon(area));
            holder.category_name.setText(Utils.getAreaName(area));
            // The click listener is set again on every bind, so a recycled view always toggles the
            // area it currently shows.
            holder.view.setOnClickListener(view -> {
                // Adds or removes the area in tempFilterAreas, then recounts with the committed
                // distance and updates the button text through filterDialog.
                if (tempFilterAreas.contains(area))
                    tempFilterAreas.remove(area);
                else
                    tempFilterAreas.add(area);
                int count = getFilteredTips(tempFilterAreas, filterDistance).size();
                String buttonText = String.format(getResources().getString(R.string.view_n_poi), count);
                ((Button) filterDialog.findViewById(R.id.button)).setText(buttonText);
                // The alpha is refreshed in place, so the chip does not have to be rebound after
                // the toggle.
                holder.view.setAlpha(tempFilterAreas.contains(area) ? 1 : 0.3f);
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // One chip per entry in the areas array.
            return areas.length;
        }
    }
}
