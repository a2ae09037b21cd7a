/*
 * Finds one intro tour at construction and then runs two steps on it. checkIntroData asks the blob
 * collector what is missing, keeps the missing operations and reports through onIntroDataChecked.
 * downloadIntro queues those operations, listens for blob-sync broadcasts and starts the download
 * service for the tour. Broadcasts are filtered by session tag and turned into percentage updates
 * and one completion, after which finishDownload stops listening.
 */
package it.ikon.isonzoxr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collection;

import it.ikon.isonzoxr.R;
import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.tour.Tour;
import world.juicy.virtours.sync.utils.BlobOperationsCollector;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.ISBlobDownloader;
import world.juicy.virtours.unityplugin.service.UnityIntentServiceFactory;
import world.juicy.virtours.unityplugin.service.interfaces.IExtendedBlobSync;

/**
 * The introduction of a path: the tour named Utils.introTourName(index) in the intros folder. Its
 * media are checked and downloaded through the blob service as a path's are; download results
 * arrive as broadcasts that are filtered by the tour id.
 */
public class Intro implements BlobOperationsCollector.BlobOperationsCollectorListener, IExtendedBlobSync {

    /**
     * Thrown by the constructor when no matching intro tour exists; as a non-static inner class it
     * needs an enclosing Intro instance to be created.
     */
    public class IntroNotFoundException extends Exception { }

    public interface OnIntroDataChecked {
        void onIntroDataChecked(boolean updateNeeded);
    }

    public interface OnIntroDownloadUpdate {
        void OnIntroDownloadUpdate(int percentage);
        void OnIntroDownloadCompleted(boolean success);
    }

    private final Context context;
    private Tour tour;
    private Collection<BlobOperation> blobOperations;
    private BroadcastReceiver blobBroadcastReceiver;
    private OnIntroDataChecked onIntroDataChecked;
    private OnIntroDownloadUpdate onIntroDownloadUpdate;
    private int percentage = 0;

    /**
     * Looks only in the main folder's direct subfolders titled as the intros folder; if several
     * tours match, the last one found is kept.
     */
    public Intro(Context context, int index) throws IntroNotFoundException {
        this.context = context;
        for (Folder folder : ClientData.getInstance(context).getMainFolder().getSubfolders()) {
            if (folder.getTitle().equals(Utils.IntrosFolderName)) {
                for (Tour t : folder.getTours()) {
                    if (t.getName().equals(Utils.introTourName(index))) {
                        tour = t;
                    }
                }
            }
        }
        if (tour == null)
            throw new IntroNotFoundException();
    }

    public Tour getTour() {
        return tour;
    }

    public void setOnIntroDataChecked(OnIntroDataChecked onIntroDataChecked) {
        this.onIntroDataChecked = onIntroDataChecked;
    }

    public void setOnIntroDownloadUpdate(OnIntroDownloadUpdate onIntroDownloadUpdate) {
        this.onIntroDownloadUpdate = onIntroDownloadUpdate;
    }

    /**
     * The result arrives through onBlobDataReady or onBlobDataUpdateNeeded.
     */
    public void checkIntroData() {
        // Checks the tour and everything it contains, preferring low-resolution video and cubemaps
        // where available. If the data directory is not found, only a stack trace is printed and
        // no listener hears back.
        ClientData clientData = ClientData.getInstance(context);
        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();
        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;
        options.videoDownloadPolicy = BlobOperationsCollector.VideoDownloadPolicy.LOW_RESOLUTION;
        options.cubemapIfAvailable = true;
        try {
            FileUtils fileUtils = new FileUtils(context, clientData.getDataDirectoryName(), clientData.getCommonId());
            BlobOperationsCollector.checkAndRetrieveMultimediaData(fileUtils, tour, options, this);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBlobDataReady() {
        // Nothing is missing, so a later download queues no stale operations.
        blobOperations = null;
        if (onIntroDataChecked != null)
            onIntroDataChecked.onIntroDataChecked(false);
    }

    @Override
    public void onBlobDataUpdateNeeded(Collection<BlobOperation> blobOperations) {
        // Kept for downloadIntro, which queues them with the service.
        this.blobOperations = blobOperations;
        if (onIntroDataChecked != null)
            onIntroDataChecked.onIntroDataChecked(true);
    }

    /**
     * Downloads what the last check found missing.
     */
    public void downloadIntro() {
        ClientData clientData = ClientData.getInstance(context);
        // Without a check that found missing data, nothing is queued, but the service is still
        // started for the tour.
        if (blobOperations != null)
            clientData.addBlobOperations(blobOperations);
        // Reset so the first progress above zero is reported.
        percentage = 0;
        blobBroadcastReceiver = UnityIntentServiceFactory.extendedBlobSyncBR(this);
        // Registered before the service starts so that no early broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(blobBroadcastReceiver, UnityIntentServiceFactory.extendedBlobSyncIF());
        UnityIntentServiceFactory.startActionBlobSync(context, ISBlobDownloader.class, clientData.getDataDirectoryName(),
                clientData.getCommonId(), tour.getId());
    }

    private void finishDownload(boolean success) {
        if (blobBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(blobBroadcastReceiver);
        blobBroadcastReceiver = null;
        // On failure the operations stay, so a retry with downloadIntro queues them again.
        if (success)
            blobOperations = null;
        if (onIntroDownloadUpdate != null)
            onIntroDownloadUpdate.OnIntroDownloadCompleted(success);
    }

    @Override
    public void IBlobSync_OnSuccess(String sessionTag) {
        // The tour id is the session tag passed to startActionBlobSync, so broadcasts for other
        // downloads are ignored.
        if (sessionTag.equals(tour.getId()))
            finishDownload(true);
    }

    @Override
    public void IBlobSync_OnFailure(String message, String sessionTag) {
        if (sessionTag.equals(tour.getId()))
            finishDownload(false);
    }

    @Override
    public void IBlobSync_OnUpdate(String type, long progress, long maxProgress, String sessionTag) {
        // Only progress-type updates for this tour count.
        if (!sessionTag.equals(tour.getId()) || !type.equals(context.getString(R.string.blobsync_progress)))
            return;
        // The percentage of progress done: 512 of 2048 gives 25. A zero or repeated value is not
        // reported, so listeners see each new percentage once.
        int newPercentage = (int) (((float) progress / (float) maxProgress) * 100);
        if (newPercentage > 0 && newPercentage != percentage) {
            percentage = newPercentage;
            if (onIntroDownloadUpdate != null)
                onIntroDownloadUpdate.OnIntroDownloadUpdate(percentage);
        }
    }

    /**
     * Partial failures and per-file events are not used by the intro.
     */
    @Override
    public void IBlobSync_OnPartialFailure(String message, BlobOperationType operationType, String sessionTag) {
    }

    @Override
    public void IBlobSync_OnUpdateFile(String s, String s1, long l, long l1, String s2) {
    }

    @Override
    public void IExtendedBlobSync_OnFileIndex(Bundle bundle, String s) {
    }

    @Override
    public void IExtendedBlobSync_OnFileDownloadCompleted(String s, String s1) {
    }
}
