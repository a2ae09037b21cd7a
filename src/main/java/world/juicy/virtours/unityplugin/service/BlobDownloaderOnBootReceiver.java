/*
 * After boot, restarts background blob downloads. A persisted download queue takes priority;
 * otherwise product class "explorer" collects full-resolution content, "controller" low-resolution
 * content, and any other class starts nothing. Collection either finds nothing to do and reports
 * success, or queues operations in ClientData and calls checkConnectivityAndStartBlobSync. That
 * method starts the download service at once when the network is up, or registers a connectivity
 * receiver that starts it later. The networkAvailableBroadcastReceiver field links that waiting
 * registration with startBlobSync, which removes it before starting.
 */
package world.juicy.virtours.unityplugin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Collection;

import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.utils.BlobOperationsCollector;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.sync.utils.NetworkUtils;
import world.juicy.virtours.unityplugin.network.AbstractNetworkMonitorBroadcastReceiver;

public class BlobDownloaderOnBootReceiver extends WakefulBroadcastReceiver {

    private static final String LOG_TAG = "OnBootReceiver";
    /**
     * Tag passed to every sync start and success or failure report this receiver makes.
     */
    private static final String SESSIONTAG = "bootreceiver";

    private BroadcastReceiver networkAvailableBroadcastReceiver;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only reacts to BOOT_COMPLETED: used to re-start paused downloads.

        String action = intent.getAction();
        Log.d(LOG_TAG, "Boot receiver started");

        // Intents with a null action or any other action are ignored.
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {

            final ClientData clientData = ClientData.getInstance(context);
            String productClass = clientData.getProductClass();

            if (clientData.isPersistingDownloadQueues()) {

                Log.d(LOG_TAG, "Resuming download queue");
                // Resumes with the queue already stored, without collecting new operations.
                checkConnectivityAndStartBlobSync(context, clientData.getDataDirectoryName(), clientData.getCommonId());

            } else if ("explorer".equals(productClass)) {

                Log.d(LOG_TAG, "Download started for explorer");
                downloadAll(context, BlobOperationsCollector.VideoDownloadPolicy.FULL_RESOLUTION);

            } else if ("controller".equals(productClass)) {

                Log.d(LOG_TAG, "Download started for controller");
                downloadAll(context, BlobOperationsCollector.VideoDownloadPolicy.LOW_RESOLUTION);

            } else {

                Log.d(LOG_TAG, "Download not started (productclass: " + productClass + ")");

            }

        }
    }


    /**
     * Options ask for full recursion and cubemaps when available; only the video policy differs
     * between callers.
     */
    private void downloadAll(final Context context, BlobOperationsCollector.VideoDownloadPolicy videoDownloadPolicy) {

        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();

        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;
        options.cubemapIfAvailable = true;
        options.videoDownloadPolicy = videoDownloadPolicy;

        ClientData clientData = ClientData.getInstance(context);
        // Checked after the options are built; when no user is logged in, it returns without any
        // success or failure report.
        if (!clientData.isLoggedIn()) {
            return; // no user info
        }

        final String dataDirectoryName = clientData.getDataDirectoryName();
        final String commonId = clientData.getCommonId();

        try {
            BlobOperationsCollector.checkAndRetrieveMultimediaData(new FileUtils(context, dataDirectoryName, commonId), ClientData.getInstance(context).getMainFolder(), options,
                    new BlobOperationsCollector.BlobOperationsCollectorListener() {
                        @Override
                        public void onBlobDataReady() {
                            Log.d(LOG_TAG, "Contents ok: nothing to do");

                            IntentServiceFactory.blobSyncSuccess(context, SESSIONTAG);
                        }

                        @Override
                        public void onBlobDataUpdateNeeded(Collection<BlobOperation> collection) {
                            // Operations are added to the ClientData queue before the sync is
                            // started.
                            ClientData.getInstance(context).addBlobOperations(collection);

                            checkConnectivityAndStartBlobSync(context, dataDirectoryName, commonId);
                        }
                    });

        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.e(LOG_TAG, "Error in FileUtils: can't download: " + e.getLocalizedMessage());

            // Failure is reported under the same session tag as success.
            IntentServiceFactory.blobSyncFailure(context, e.getLocalizedMessage(), SESSIONTAG);
        }

    }

    private void checkConnectivityAndStartBlobSync(final Context context, final String dataDirectoryName, final String commonId) {

        if (NetworkUtils.isNetworkAvailable(context)) {

            // Start blobsync right now
            startBlobSync(context, dataDirectoryName, commonId, SESSIONTAG);

        } else {

            // Set a broadcast receiver which starts blob sync when network becomes available
            final Context applicationContext = context.getApplicationContext();
            // onNetworkLost is empty, so losing the network again while waiting has no effect.
            networkAvailableBroadcastReceiver = new AbstractNetworkMonitorBroadcastReceiver() {
                @Override
                protected void onNetworkAvailable() {
                    Log.d(LOG_TAG, "Network became available");
                    startBlobSync(context, dataDirectoryName, commonId, SESSIONTAG);
                }

                @Override
                protected void onNetworkLost() {
                }
            };

            // Registered on the application context, because the context given to a
            // manifest-declared receiver's onReceive cannot register receivers.
            applicationContext.registerReceiver(networkAvailableBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

    }

    private void startBlobSync(final Context context, final String dataDirectoryName, final String commonId, final String tag) {
        // Unregistering first means later connectivity changes cannot start a second sync; nulling
        // the field makes the check false on the next call.
        if (networkAvailableBroadcastReceiver != null) {
            final Context applicationContext = context.getApplicationContext();
            applicationContext.unregisterReceiver(networkAvailableBroadcastReceiver);
            networkAvailableBroadcastReceiver = null;
        }

        Log.d(LOG_TAG, "Contents missing: starting blobsync");
        UnityIntentServiceFactory.startActionBlobSync(context, ISBlobDownloader.class, dataDirectoryName, commonId, tag, true, true);
    }

}
