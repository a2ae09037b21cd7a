/*
 * Sets up process-wide services when the app starts and holds the state that screens share.
 * onCreate stores the application context and a StorageData in statics, configures Mapbox, the
 * default font and the current sync user, takes a first reading of network connectivity and then
 * keeps it current through a registered callback, and on API 28+ gives WebView a separate data
 * directory in any non-main process. Activities call OnResume and OnPause to create a
 * CustomLocationManager once and to stop its updates. The paths and intros lists are read through
 * one shared selectedPathIndex. Public static flags and thresholds fix routing, off-route and
 * unlock behaviour.
 */
package it.ikon.isonzoxr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.mapbox.android.telemetry.TelemetryEnabler;
import com.mapbox.mapboxsdk.Mapbox;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.utils.CustomLocationManager;
import it.ikon.isonzoxr.utils.Intro;
import it.ikon.isonzoxr.utils.StorageData;

import java.util.List;

import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.unityplugin.service.ClientData;

public class IsonzoXRApplication extends Application {

    public CustomLocationManager locationManager;
    public List<Intro> intros;
    public List<Path> paths;
    /**
     * One index selects both a path and its intro, so the paths and intros lists must be parallel.
     * Each list needs more than selectedPathIndex entries, or the getters throw
     * IndexOutOfBoundsException.
     */
    public int selectedPathIndex = 0;
    private static StorageData storageData;
    private static Context appContext;

    public final static double STARTING_POI_TOLERANCE  = 100.0;

    // demo switches, default false
    public static boolean isDemoReroute   = BuildConfig.isDemoReroute;
    public static boolean isDemoLocation  = BuildConfig.isDemoLocation;
    public static boolean isDemoAutoplay  = BuildConfig.isDemoAutoplay;
    public static boolean isDemoSync      = BuildConfig.isDemoSync;
    public static boolean isDemoUnlock    = BuildConfig.isDemoUnlock;

    public static final boolean allowOfflineRouting   = true;
    public static final boolean allowRoutingFromIsonzo = true;
	public static final boolean allowCustomRouteSnapping = false;
    public static final boolean allowRoutingFromUserLocation = true;

    public static final boolean allowOffRoutePopups = false;
	public static final boolean allowOffRouteCustom = false;
    public static final boolean pauseAudioOnOffRoute = false;
    public static final double offRouteDistanceThreshold = 45; //metres
    public static final long offRouteDialogDelayShow = 10000; // delay after going off route to show popup dialog
    public static final long offRouteDialogDelayMin = 60000; // min delay between 2 popup dialogs

    public static final boolean allowManualUnlockAsRegularUnlock = true;
    public static final double unlockWaypointDistanceThresholdWaypoint = 25; //metres
    public static final double unlockWaypointDistanceThresholdShort = 5; //metres
    public static final double unlockWaypointDistanceThreshold = 25; //metres

    public static final int routeReplaySpeed = 25; //how many metres between updates during replay

    /**
     * Starts as the onCreate snapshot of the active network, then is overwritten by
     * networkCallback whenever a default network appears or is lost.
     */
    public static boolean isNetworkAvailable;

    @Override
    public void onCreate() {
        super.onCreate();

        // Kept in a static so code without a Context can reach it through getAppContext. It is
        // assigned before StorageData is built from it.
        appContext = getApplicationContext();
        storageData = new StorageData(appContext);

        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_access_token));
        Mapbox.setConnected(true);
        TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.DISABLED);

        // set the custom default font for the app
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/AvenirNext-DemiBold.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        User user = new User();
        user.setMobileServicesUserId("YOUR_MOBILE_SERVICES_USER_ID");
        ClientData.getInstance(this).setCurrentUser(user);

        // Check network state
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network at all, for example in airplane mode. Otherwise
        // the network must be both available and connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isAvailable() && activeNetwork.isConnected();
        isNetworkAvailable = isConnected;
        // The callback field is set when the instance is constructed, before onCreate runs, so it
        // is non-null here. It is registered after the snapshot so later changes replace the first
        // reading.
        cm.registerDefaultNetworkCallback(networkCallback);

        // On API level 28+ give each non-main process its own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            String processName = getProcessName(this);
            // The main process is named after the package, so only secondary processes get a
            // suffix. WebView on API 28+ does not allow two processes to share one data directory,
            // and the suffix must be set before that process uses any WebView.
            if (!this.getPackageName().equals(processName)) { // If calling from a different process
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * Scans this app's running processes for the entry whose pid matches the current process. It
     * returns null when the context is null or no entry matches.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private String getProcessName(Context context) {

        if (context == null) {
            return null;
        }

        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {

            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Creates the manager only once, from the first activity passed in. Later calls keep that
     * instance even when a different activity is passed.
     */
    public void OnResume(Activity context) {

        if (locationManager == null) {
            locationManager = new CustomLocationManager(context);
        }
    }

    /**
     * The manager is kept after its updates stop, so a later OnResume reuses it and does not build
     * a new one.
     */
    public void OnPause() {

        if (locationManager != null) {
            locationManager.stopUpdatingLocation();
        }
    }

    public Path getSelectedPath() {
        return paths.get(selectedPathIndex);
    }
    public Intro getSelectedIntro() {
        return intros.get(selectedPathIndex);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static StorageData getStorageData() {
        return storageData;
    }

    /**
     * Only updates the static flag. onAvailable sets it true and onLost sets it false, so the flag
     * follows the default network.
     */
    final private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            boolean wasNetworkNotAvailable = !isNetworkAvailable;
            isNetworkAvailable = true;
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            isNetworkAvailable = false;
        }
    };
}
