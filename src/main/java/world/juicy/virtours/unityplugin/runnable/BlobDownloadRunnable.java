/*
 * Starts a blob sync through the ISBlobDownloader service, using the data directory and common id
 * from ClientData plus the given session tag. It also acts as a blob operations collector
 * listener. When data is ready, it reports success for the session; when updates are needed, it
 * queues the operations in ClientData and starts the sync again. The three-argument constructor
 * passes skipObsoleteRemoval as false.
 */
package world.juicy.virtours.unityplugin.runnable;

import android.content.Context;

import java.util.Collection;

import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.utils.BlobOperationsCollector;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.ISBlobDownloader;
import world.juicy.virtours.unityplugin.service.UnityBroadcastReceiver;
import world.juicy.virtours.unityplugin.service.UnityIntentServiceFactory;

public class BlobDownloadRunnable extends AbstractUnityHelperRunnable implements BlobOperationsCollector.BlobOperationsCollectorListener {

    private final String sessionTag;
    private final boolean skipObsoleteRemoval;

    public BlobDownloadRunnable(Context context, UnityBroadcastReceiver unityBroadcastReceiver, String sessionTag) {
        this(context, unityBroadcastReceiver, false, sessionTag);
    }

    public BlobDownloadRunnable(Context context, UnityBroadcastReceiver unityBroadcastReceiver, boolean skipObsoleteRemoval, String sessionTag){
        // Only the receiver's listener node name is kept, not the receiver itself.
        super(context, unityBroadcastReceiver.getUnityListenerNodeName());
        this.sessionTag = sessionTag;
        this.skipObsoleteRemoval = skipObsoleteRemoval;
    }

    @Override
    public void run() {
        final ClientData cd = ClientData.getInstance(getContext());
        UnityIntentServiceFactory.startActionBlobSync(
                getContext(), ISBlobDownloader.class, cd.getDataDirectoryName(),
                cd.getCommonId(), sessionTag, false, skipObsoleteRemoval);
    }

    @Override
    public void onBlobDataReady() {
        IntentServiceFactory.blobSyncSuccess(getContext(), sessionTag);
    }

    @Override
    public void onBlobDataUpdateNeeded(Collection<BlobOperation> blobOperations) {
        ClientData cd = ClientData.getInstance(getContext());
        // Operations are stored in ClientData before run() restarts the sync; run() executes here
        // on the calling thread.
        cd.addBlobOperations(blobOperations);
        run();
    }
}
