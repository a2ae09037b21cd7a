package world.juicy.virtours.unityplugin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.unityplugin.service.interfaces.IExtendedBlobSync;

/**
 * Adds two plugin-specific blob sync actions on top of IntentServiceFactory.
 */
public class UnityIntentServiceFactory extends IntentServiceFactory {

    private UnityIntentServiceFactory() { }; // no istances of this class

    /**
     * an IntentFilter to register a listener to the bloSync extended events
     * @return IntentFilter to register a listener for an instance of IExtendedBlobSync (or it subclasses)
     */
    public static IntentFilter extendedBlobSyncIF() {
        // Starting from the base filter means a receiver registered with this filter gets the base
        // events plus index and file-completed.
        IntentFilter ivf = blobSyncIF();

        // These action strings must match the senders below and the switch in extendedBlobSyncBR;
        // a mismatch leaves events unmatched with no error.
        ivf.addAction("world.juicy.virtours.unityplugin.service.actionresult.blobSyncIndex");
        ivf.addAction("world.juicy.virtours.unityplugin.service.actionresult.blobSyncFileCompleted");

        return ivf;
    }

    /**
     * Creates a BroadcastReceiver instance activated by blobSync ({@link #blobSyncUpdateIndex(Context, Bundle, String)})
     * @param listener an instance of IExtendedBlobSync to notify back the event received by
     * @return an BroadcastReceiver instance
     */
    public static BroadcastReceiver extendedBlobSyncBR(final IExtendedBlobSync listener) {
        return new BroadcastReceiver() {
            // The base receiver is created once per wrapper and handles every action not listed in
            // the switch.
            private BroadcastReceiver br = blobSyncBR(listener);

            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent or action is ignored entirely.
                if (intent != null && intent.getAction() != null) {
                    final String action = intent.getAction();
                    // The extra key must match the one the senders use; the tag is null when
                    // absent or sent as null.
                    final String sessionTag = intent.getStringExtra("world.juicy.virtours.sync.service.extra.sessionTag");

                    switch (action) {
                        case "world.juicy.virtours.unityplugin.service.actionresult.blobSyncIndex":
                            // Null if the extra is absent; it is passed on to the listener
                            // unchanged.
                            final Bundle message = intent.getBundleExtra("world.juicy.virtours.unityplugin.service.extra.message");
                            listener.IExtendedBlobSync_OnFileIndex(message, sessionTag);
                            break;
                        case "world.juicy.virtours.unityplugin.service.actionresult.blobSyncFileCompleted":
                            // This key lives in the sync.service namespace, unlike the
                            // plugin-namespaced message key, and must match blobSyncFileCompleted.
                            final String destFile = intent.getStringExtra("world.juicy.virtours.sync.service.extra.destinationFile");
                            listener.IExtendedBlobSync_OnFileDownloadCompleted(destFile, sessionTag);
                            break;
                        default:
                            br.onReceive(context,intent);
                            break;
                    }

                }
            }
        };
    }

    /**
     * This method is not part of the interface accessible by API clients
     * This methods allow the processor service to propagate blob sync events inside service consumer plugins
     * @param context the context whose sendBroadcast will be used to rise the event if needed
     * @param index an arbitrary bundle whose content must be sent to know the index
     * @param sessionTag an optional receiver filter to indicate the interested consumer session
     */
    static void blobSyncUpdateIndex(Context context, Bundle index, String sessionTag) {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see it.
        Intent intentRes = new Intent("world.juicy.virtours.unityplugin.service.actionresult.blobSyncIndex");
        intentRes.putExtra("world.juicy.virtours.unityplugin.service.extra.message", index);
        // A null sessionTag is sent as a null extra, which only a listener with a null tag matches
        // in ThrowAwayUnityBroadcastReceiver.
        intentRes.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", sessionTag);
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intentRes);
    }

    /**
     * This method is not part of the interface accessible by API clients
     * This methods allow the processor service to propagate a specific FIleCompleted event inside service consumer plugins
     * @param context the context whose sendBroadcast will be used to rise the event if needed
     * @param fileDest the destination file downloaded
     * @param sessionTag an optional receiver filter to indicate the interested consumer session
     */
    static void blobSyncFileCompleted(Context context, String fileDest, String sessionTag) {
        // Same local-only delivery as blobSyncUpdateIndex.
        Intent intentRes = new Intent("world.juicy.virtours.unityplugin.service.actionresult.blobSyncFileCompleted");
        intentRes.putExtra("world.juicy.virtours.sync.service.extra.destinationFile", fileDest);
        intentRes.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", sessionTag);
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intentRes);
    }

    /**
     * This method is not part of the interface accessible by API clients
     * This methods allow the processor service to propagate a data file updated event to clients
     * @param context the context whose sendBroadcast will be used to rise the event if needed
     */
    static void dataFileUpdatedActionBlobSync(Context context) {
        // Carries only the action, with no extras and no sessionTag, so it cannot be filtered per
        // session.
        Intent intentRes = new Intent("world.juicy.virtours.unityplugin.service.action.datafile_updated");
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intentRes);
    }
}
