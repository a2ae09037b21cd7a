/*
 * Keeps one connectivity receiver per Unity listener name for the whole process, registered on the
 * application context for CONNECTIVITY_ACTION broadcasts. start registers a receiver for a new
 * name, or repeats the last known status for a known one. stop and stopAll unregister receivers
 * and forget them. The map is guarded by the singleton's monitor, while getInstance uses a
 * separate static lock for lazy creation.
 */
package world.juicy.virtours.unityplugin.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetworkMonitor {


    private final Map<String, UnityNetworkMonitorBroadcastReceiver> networkMonitorBroadcastReceivers = new HashMap<String, UnityNetworkMonitorBroadcastReceiver>();
    private static NetworkMonitor instance;
    private static final Object lock = new Object();


    public static NetworkMonitor getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetworkMonitor();
            }
            return instance;
        }
    }

    private NetworkMonitor() {

    }


    public synchronized void start(Context context, String unityListenerNodeName) {
        // The application context is used both to register and to unregister, so the receiver
        // outlives any activity and stop unregisters from the same context it registered on.
        Context ctx = context.getApplicationContext();

        UnityNetworkMonitorBroadcastReceiver broadcastReceiver = networkMonitorBroadcastReceivers.get(unityListenerNodeName);
        if (broadcastReceiver == null) {
            UnityNetworkMonitorBroadcastReceiver newBroadCastReceiver = new UnityNetworkMonitorBroadcastReceiver(unityListenerNodeName);
            ctx.registerReceiver(newBroadCastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            networkMonitorBroadcastReceivers.put(unityListenerNodeName, newBroadCastReceiver);
        } else {
            broadcastReceiver.notifyNetworkStatus();
        }
    }

    public synchronized void stop(Context context, String unityListenerNodeName) {

        // An unknown or already stopped name is a no-op.
        BroadcastReceiver br = networkMonitorBroadcastReceivers.remove(unityListenerNodeName);
        if (br != null) {
            Context ctx = context.getApplicationContext();
            ctx.unregisterReceiver(br);

        }
    }

    public synchronized void stopAll(Context context) {
        // stop() removes entries, so iterate over a copy of the keys
        for (String unityListener : new ArrayList<String>(networkMonitorBroadcastReceivers.keySet())) {
            stop(context, unityListener);
        }
    }

}
