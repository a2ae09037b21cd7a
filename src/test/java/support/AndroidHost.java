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

    /** A backend given on the command line (-Dvirtours.base_url), else null. */
    private static final String GIVEN_BACKEND = System.getProperty(UrlConfiguration.BASE_URL_PROPERTY);
    private static HttpServer backend;

    /**
     * Points the URL settings at the backend stand-in: the one given on the command line, else one
     * started once on a free port over stubs/data.
     */
    public static void useBackend() throws IOException {
        String base = GIVEN_BACKEND;
        if (base == null) {
            if (backend == null) {
                backend = BackendServer.start(0, new File("stubs/data"));
            }
            base = "http://127.0.0.1:" + backend.getAddress().getPort();
        }
        System.setProperty(UrlConfiguration.BASE_URL_PROPERTY, base);
        System.setProperty("promoturismo.base_url", base + "/AppXR/");
    }

    /** A fresh plug-in state for each test: the singletons the app keeps for its whole process. */
    public static void reset() throws ReflectiveOperationException {
        Field[] singletons = {ClientData.class.getDeclaredField("instance"), NetworkMonitor.class.getDeclaredField("instance"),
                UnityHelper.class.getDeclaredField("backgroundBlobSyncBroadcastReceiver")};
        for (Field field : singletons) {
            field.setAccessible(true);
            field.set(null, null);
        }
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
