/*
 * Runs a full sync for the current data directory and passes progress and outcome to the Unity
 * listener node. The local broadcast receiver is registered before the sync action starts, and the
 * broadcasts reach the IFullSync methods below. Success, failure and reauthentication each end the
 * operation: they unregister the receiver and send one final message. Updates leave the receiver
 * registered, so more updates and the final result can still arrive.
 */
package world.juicy.virtours.unityplugin.runnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import world.juicy.unitynativemessages.UnityMessageHelper;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.service.interfaces.IFullSync;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.ISSynchronization;

public class SyncRunnable extends AbstractUnityHelperRunnable implements IFullSync {

    /**
     * Method names called on the Unity listener node; only the FAIL callback carries text, all
     * others send an empty payload.
     */
    private static final String CALLBACK_COMPLETED_OK = "SyncCompletedOk";
    private static final String CALLBACK_COMPLETED_FAIL = "SyncCompletedFail";
    private static final String CALLBACK_REAUTHENTICATION = "SyncReauthenticationNeeded";
    private static final String CALLBACK_UPDATE = "SyncUpdate";

    private BroadcastReceiver synchronizationBroadcastReceiver;

    public SyncRunnable(Context context, String unityListenerNodeName) {
        super(context, unityListenerNodeName);
    }

    @Override
    public void run() {
        // Start listening for sync success/failure/reauthentication
        registerReceiver();

        // fullsync on current user
        IntentServiceFactory.startActionFullSync(getContext(), ISSynchronization.class, null, ClientData.getInstance(getContext()).getDataDirectoryName());
    }


    /**
     * registers local receiver for operation status
     */
    private void registerReceiver() {
        Context context = getContext();
        // The receiver is built with this object as its IFullSync listener.
        synchronizationBroadcastReceiver = IntentServiceFactory.fullSyncBR(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(synchronizationBroadcastReceiver, IntentServiceFactory.fullSyncIF());
    }

    /**
     * Null check and the swallowed IllegalArgumentException let each terminal callback call this
     * without caring whether another already did.
     */
    private void unregisterReceiver() {
        Context context = getContext();
        if (synchronizationBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(synchronizationBroadcastReceiver);
            } catch (IllegalArgumentException ex) {
                // receiver wasn't registered: do nothing
            }
            synchronizationBroadcastReceiver = null;
        }
    }


    @Override
    public void IFullSync_OnSuccess() {
        unregisterReceiver();
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_OK, "");
    }

    @Override
    public void IFullSync_OnUpdate(String message) {
        Log.d("Sync", "Update: "+message);
        // The update text is only logged; Unity gets an empty payload, so it learns only that
        // progress happened.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_UPDATE, "");
    }

    @Override
    public void IFullSync_OnFailure(String message, int kindOfSync) {
        unregisterReceiver();
        Log.e("Sync", "Failure: "+message);
        // Unlike updates, the failure message is passed to Unity as the payload.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, message);
    }

    @Override
    public void IFullSync_OnReauthenticationNeeded(String username) {
        // The username passed in is not forwarded; Unity just gets the reauthentication callback.
        unregisterReceiver();
        Log.w("Sync", "Reauthentication needed");
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_REAUTHENTICATION, "");
    }
}
