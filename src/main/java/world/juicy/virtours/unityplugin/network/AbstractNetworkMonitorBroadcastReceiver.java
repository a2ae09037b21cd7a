/*
 * Tracks whether the backend is reachable and hands each result to a subclass. Every connectivity
 * broadcast starts a check on a new thread. Without a network it reports loss at once; otherwise
 * it registers a local receiver for the is-alive reply and starts the is-alive action through
 * ISWebService. The reply callbacks unregister that receiver, store the outcome in
 * networkAvailable and call onNetworkAvailable or onNetworkLost.
 */
package world.juicy.virtours.unityplugin.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import world.juicy.virtours.sync.model.appservice.WSResponse;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.service.interfaces.IIsAlive;
import world.juicy.virtours.sync.utils.NetworkUtils;
import world.juicy.virtours.unityplugin.service.ISWebService;

public abstract class AbstractNetworkMonitorBroadcastReceiver extends BroadcastReceiver implements IIsAlive {


    private Context context;
    /**
     * Last reachability result; false until the first successful reply, and set back to false by
     * any failure or not-alive reply.
     */
    private boolean networkAvailable;
    private BroadcastReceiver isAliveBroadcastReceiver;

    boolean isNetworkAvailable() {
        return networkAvailable;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        checkNetwork(context);
    }

    private void checkNetwork(final Context context) {
        // A separate thread per broadcast keeps onReceive short; broadcasts that arrive close
        // together each start their own check.
        Thread checkThread = new Thread() {
            public void run() {

                if (NetworkUtils.isNetworkAvailable(context)) {
                    checkServiceReachability(context);
                } else {
                    networkAvailable = false;
                    notifyNetworkStatus();
                }

            }
        };
        checkThread.start();
    }

    private synchronized void registerReceiver(Context context) {
        // A reply receiver still waiting from an earlier check is replaced, not left registered.
        unregisterReceiver();
        this.context = context;
        isAliveBroadcastReceiver = IntentServiceFactory.isAliveBR(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(isAliveBroadcastReceiver, IntentServiceFactory.isAliveIF());
    }


    private void checkServiceReachability(Context context) {
        // The reply receiver is registered before the action starts, so a quick reply is not
        // missed.
        registerReceiver(context);
        IntentServiceFactory.startActionIsAlive(context, ISWebService.class, true);
    }

    private synchronized void unregisterReceiver() {
        if (isAliveBroadcastReceiver != null) {
            try {
                // Uses the context stored at registration. An IllegalArgumentException for a
                // receiver that is no longer registered is ignored, and both fields are cleared
                // either way.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(isAliveBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                //expected
            }
            isAliveBroadcastReceiver = null;
            this.context = null;
        }
    }

    /**
     * NetworkMonitor.start also calls this to repeat the last result; before any check finishes,
     * it reports loss.
     */
    void notifyNetworkStatus() {
        if (isNetworkAvailable()) {
            onNetworkAvailable();
        } else {
            onNetworkLost();
        }
    }

    protected abstract void onNetworkAvailable();

    protected abstract void onNetworkLost();

    //IS ALIVE
    @Override
    public void IIsAlive_OnFailure(String msg) {
        unregisterReceiver();
        networkAvailable = false;
        notifyNetworkStatus();
    }

    @Override
    public void IIsAlive_OnNotAlive(String msg, WSResponse response) {
        unregisterReceiver();
        networkAvailable = false;
        notifyNetworkStatus();
    }

    @Override
    public void IIsAlive_OnSuccess() {
        unregisterReceiver();
        networkAvailable = true;
        notifyNetworkStatus();
    }
}
