package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import world.juicy.virtours.unityplugin.UnityHelper;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;
import world.juicy.virtours.unityplugin.network.NetworkMonitor;
import world.juicy.virtours.unityplugin.service.ClientData;

/**
 * For the tests and the examples: plays the parts of Android that Robolectric leaves to its caller
 * (running the services the app starts) and starts the backend stand-in.
 */
public final class AndroidHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new HashMap<>();

    private AndroidHost() {
    }

    /** Starts the backend stand-in on a free port over stubs/data and points the URL setting at it. */
    public static HttpServer startBackend() throws IOException {
        HttpServer server = BackendServer.start(0, new File("stubs/data"));
        System.setProperty(UrlConfiguration.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** A fresh plug-in state for each test: the singletons the app keeps for its whole process. */
    public static void reset() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{ClientData.class, NetworkMonitor.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        UnityHelper.stopBackgroundDownloadListener(RuntimeEnvironment.getApplication());
        UnityPlayer.SENT.clear();
        RUNNING.clear();
    }

    /**
     * Delivers the pending broadcasts and runs every service started meanwhile, as Android would,
     * until nothing is left: an IntentService handles its intent on this thread, another service
     * gets onStartCommand on its running instance.
     */
    public static void runStartedServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                ServiceController<? extends Service> controller = RUNNING.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    RUNNING.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    RUNNING.remove(type).destroy();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The methods of the Unity messages sent to a node, in order. */
    public static List<String> sentTo(String node) {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.SENT) {
            if (message[0].equals(node)) methods.add(message[1]);
        }
        return methods;
    }
}
