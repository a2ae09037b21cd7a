/*
 * Static helpers that tests call to stand in for the Android runtime. useBackend points the base
 * URL system properties at a backend. reset clears the plug-in singletons by reflection. startHome
 * and signInAsVisitor then drive the app, calling runStartedServices to execute the services it
 * asked for. All state lives in static fields: the RUNNING map of live service controllers, and
 * the lazily started backend server shared by every test in the JVM. feedLocation injects a GPS
 * fix, and sentTo reads back the Unity messages logged in UnityPlayer.SENT.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.graphhopper.GraphHopper;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.offlinemaps.OfflineUtils;
import it.ikon.isonzoxr.service.PromoturismoDataManager;
import it.ikon.isonzoxr.ui.HomeActivity;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.UnityHelper;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;
import world.juicy.virtours.unityplugin.network.NetworkMonitor;
import world.juicy.virtours.unityplugin.service.ClientData;

/**
 * For the tests and the examples: plays the parts of Android that Robolectric leaves to its caller
 * (running the services the app starts) and starts the backend stand-in.
 */
public final class AndroidHost {

    /**
     * Service controllers kept alive across runStartedServices calls, keyed by service class, so a
     * later start of a non-IntentService reaches the same instance; reset empties it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new HashMap<>();

    private AndroidHost() {
    }

    /** A backend given on the command line (-Dvirtours.base_url), else null. */
    private static final String GIVEN_BACKEND = System.getProperty(UrlConfiguration.BASE_URL_PROPERTY);
    /**
     * Started lazily by backendUrl and never stopped here, so every later call returns the same
     * port.
     */
    private static HttpServer backend;

    /**
     * Points the URL settings at the backend stand-in: the one given on the command line, else one
     * started once on a free port over stubs/data.
     */
    public static void useBackend() throws IOException {
        String base = backendUrl();
        // These are plain system properties, so only code that reads them after this call sees the
        // new base.
        System.setProperty(UrlConfiguration.BASE_URL_PROPERTY, base);
        System.setProperty("promoturismo.base_url", base + "/AppXR/");
    }

    /** A backend on a free port that refuses every request with 401, as one refuses a token. */
    public static HttpServer refusingBackend() throws IOException {
        // Port 0 lets the OS choose a free port; the caller reads it from getAddress() and must
        // stop the server itself.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            // A length of -1 means the 401 is sent with no response body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        refusing.start();
        return refusing;
    }

    /** The base URL of that backend. */
    public static String backendUrl() throws IOException {
        // A backend given on the command line always wins, and then no local server is started.
        if (GIVEN_BACKEND != null) {
            return GIVEN_BACKEND;
        }
        if (backend == null) {
            // Port 0 again; the chosen port is read back below, so the URL always matches the
            // running server.
            backend = BackendServer.start(0, new File("stubs/data"));
        }
        return "http://127.0.0.1:" + backend.getAddress().getPort();
    }

    /** A fresh plug-in state for each test: the singletons the app keeps for its whole process. */
    public static void reset() throws ReflectiveOperationException {
        // getDeclaredField throws if one of these fields is missing, so a renamed field makes the
        // reset fail at once rather than leave old state behind.
        Field[] singletons = {ClientData.class.getDeclaredField("instance"), NetworkMonitor.class.getDeclaredField("instance"),
                UnityHelper.class.getDeclaredField("backgroundBlobSyncBroadcastReceiver"), PromoturismoDataManager.class.getDeclaredField("tips")};
        for (Field field : singletons) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // the offline map and router were extracted into the previous test's files folder
        for (Field field : new Field[]{OfflineUtils.class.getDeclaredField("offlineStyle"), OfflineUtils.class.getDeclaredField("hopper")}) {
            field.setAccessible(true);
            // A GraphHopper held in the field is closed before it is dropped; any other value,
            // null included, is just cleared.
            if (field.get(null) instanceof GraphHopper) ((GraphHopper) field.get(null)).close();
            field.set(null, null);
        }
        // The Unity message log, the recorded page events and the live services are cleared for
        // each test too.
        UnityPlayer.SENT.clear();
        ShadowPageWebView.clear();
        RUNNING.clear();
    }

    /**
     * Delivers the pending broadcasts and runs every service started meanwhile, as Android would,
     * until nothing is left: an IntentService handles its intent on this thread, another service
     * gets onStartCommand on its running instance.
     */
    public static void runStartedServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first delivers pending broadcasts, whose receivers may start services that the
        // loop below then picks up.
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes one intent per call, so services started while an intent
        // is handled are also run before the loop ends.
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            // The intent must name its component explicitly; with an implicit intent getComponent
            // is null and this line throws.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService gets a fresh instance for each intent, created, run and
                // destroyed on this thread.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                ServiceController<? extends Service> controller = RUNNING.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    RUNNING.put(type, controller);
                }
                // Flags are always 0 and the start id always 1.
                controller.withIntent(intent).startCommand(0, 1);
                // A service that stopped itself is destroyed and removed from the map, so its next
                // start builds a new instance.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    RUNNING.remove(type).destroy();
                }
            }
            // Idled after each service, so work it posted runs before the next intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Starts the app from its launcher intent with location granted, as a user does, and waits
     * for the start-up sync and the tips: the home screen, ready.
     */
    public static HomeActivity startHome() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its setup already sees both location
        // permissions.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // Polls at most 200 times, sleeping 20 ms each round (about 4 s plus service time), while
        // the progress view is visible. If the limit is reached, the activity is returned still
        // loading and no error is raised.
        for (int i = 0; i < 200 && home.findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
            runStartedServices();
            Thread.sleep(20);
        }
        return home;
    }

    /** A GPS fix of the device, delivered to the app's location listeners. */
    public static void feedLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        // past the 3 s interval the app asks its location updates for
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    /**
     * A fresh plug-in, signed in as the sample visitor through UnityHelper, downloading from the
     * stand-in's proxy and CDN.
     */
    public static void signInAsVisitor(Context context) throws Exception {
        // Starts from a clean plug-in state, so any earlier sign-in is forgotten.
        reset();
        UnityHelper.setUrlConfigurationProfile(context, "PROD");
        UnityHelper.setDownloadSourcePriority(context, "[\"PROXY\",\"CDN\"]");
        UnityHelper.login(context, "visitor@isonzoxr.example", "isonzo", "Login");
        // Runs the services the login started, so that work has been handled before this returns.
        runStartedServices();
    }

    /** The data folder of the signed-in user. */
    public static File dataRoot(Context context) throws Exception {
        // The directory name comes from the ClientData instance, so the result follows whoever is
        // signed in when this is called.
        return new FileUtils(context, ClientData.getInstance(context).getDataDirectoryName()).getDataRootDirectory();
    }

    /** The methods of the Unity messages sent to a node, in order. */
    public static List<String> sentTo(String node) {
        List<String> methods = new ArrayList<>();
        // Each entry holds node, method and argument; only the methods of entries for this node
        // are kept, in send order.
        for (String[] message : UnityPlayer.SENT) {
            if (message[0].equals(node)) methods.add(message[1]);
        }
        return methods;
    }
}
