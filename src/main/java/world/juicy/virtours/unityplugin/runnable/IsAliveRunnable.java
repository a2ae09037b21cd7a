/*
 * Asks the web service whether it is alive and reports the answer to the Unity listener. Success
 * sends CheckVersionCompletedOk, a not-alive reply with code 400 sends
 * CheckVersionCompletedFailUnsupported, and any other not-alive reply or a failure sends
 * CheckVersionCompletedFail. run registers a local broadcast receiver for the reply before
 * starting the is-alive action. Each callback unregisters that receiver before logging and
 * messaging Unity.
 */
package world.juicy.virtours.unityplugin.runnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import world.juicy.unitynativemessages.UnityMessageHelper;
import world.juicy.virtours.sync.model.appservice.WSResponse;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.service.interfaces.IIsAlive;
import world.juicy.virtours.unityplugin.service.ISWebService;

public class IsAliveRunnable extends AbstractUnityHelperRunnable implements IIsAlive {

    private static final String CALLBACK_COMPLETED_OK = "CheckVersionCompletedOk";
    private static final String CALLBACK_COMPLETED_FAIL = "CheckVersionCompletedFail";
    private static final String CALLBACK_COMPLETED_FAIL_UNSUPPORTED = "CheckVersionCompletedFailUnsupported";
    /**
     * Reply receiver of the current run; null while none is registered.
     */
    private BroadcastReceiver isAliveBroadcastReceiver;

    public IsAliveRunnable(Context context, String listenerNodeName) {
        super(context, listenerNodeName);
    }

    @Override
    public void run() {
        registerReceiver();
        // Started after registration, so the reply cannot arrive before anyone listens.
        IntentServiceFactory.startActionIsAlive(getContext(), ISWebService.class);
    }

    private void registerReceiver() {
        Context context = getContext();
        isAliveBroadcastReceiver = IntentServiceFactory.isAliveBR(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(isAliveBroadcastReceiver, IntentServiceFactory.isAliveIF());
    }

    private void unregisterReceiver() {
        Context context = getContext();
        if (isAliveBroadcastReceiver != null) {
            try {
                // An IllegalArgumentException for an already unregistered receiver is ignored;
                // clearing the field makes later calls no-ops.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(isAliveBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                //expected
            }
            isAliveBroadcastReceiver = null;
        }
    }

    //IS ALIVE
    @Override
    public void IIsAlive_OnFailure(String msg) {
        unregisterReceiver();
        Log.e("IsAlive", "Failure: " + msg);
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, msg);
    }

    @Override
    public void IIsAlive_OnNotAlive(String msg, WSResponse response) {
        unregisterReceiver();
        // Code 400 marks an unsupported client version. A 400 reply sends
        // CheckVersionCompletedFailUnsupported, while 503, for example, sends
        // CheckVersionCompletedFail; both carry msg as the payload.
        if (response.getCode() == 400) {
            Log.e("IsAlive", "Unsupported version: " + msg);
            UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL_UNSUPPORTED, msg);
        } else {
            Log.e("IsAlive", "Not alive: " + msg);
            UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, msg);
        }
    }

    @Override
    public void IIsAlive_OnSuccess() {
        unregisterReceiver();
        // Success carries an empty payload.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_OK, "");
    }
}
