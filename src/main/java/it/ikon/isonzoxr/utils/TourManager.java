/*
 * Decides whether tour data already on disk can be used or a full sync must run, and reports the
 * result to one listener. syncToursData accepts the cached data only when four tests hold: the
 * data file exists, caching is enabled, the last sync is under 24 hours old and the last synced
 * language equals the app's language. Otherwise it registers a local broadcast receiver and starts
 * the sync service. The IFullSync callbacks unregister that receiver and notify whichever listener
 * is set at that moment, so set the listener before syncing.
 */
package it.ikon.isonzoxr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;

import java.io.File;

import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.service.TourDataStorage;
import world.juicy.virtours.sync.service.interfaces.IFullSync;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.ISSynchronization;

public class TourManager implements IFullSync {
    /**
     * False in demo sync mode, which forces a full sync on every call.
     */
    private final boolean CACHE_ENABLED = !IsonzoXRApplication.isDemoSync;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in long because of the 24L.
     */
    private final long MAX_GAP_MILLIS = 24L*60*60*1000; // 24h

    private Context context;
    private BroadcastReceiver synchronizationBroadcastReceiver;
    private TourDataSyncListener tourDataSyncListener;
    private ClientData clientData;

    public long lastSyncMillis;

    public TourManager(Context context) {
        this.context = context;
        clientData = ClientData.getInstance(context);
        // With no stored time, the default lies one millisecond past the limit: now minus (now -
        // 86,400,000 - 1) gives 86,400,001, which fails the age check. The value is read only here
        // and used as captured by later syncToursData calls.
        lastSyncMillis = IsonzoXRApplication.getStorageData().getLastSync(System.currentTimeMillis() - MAX_GAP_MILLIS - 1);
    }

    public void setTourDataSyncListener(TourDataSyncListener tourDataSyncListener) {
        this.tourDataSyncListener = tourDataSyncListener;
    }

    public void syncToursData() {
        String commonPath = null;
        try {
            // On failure commonPath stays null, and the concatenation below builds a path that
            // starts with the text null.
            commonPath = FileUtils.getBaseDirectoryPath(context);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.e("EXCEPTION", e.getMessage());
        }
        File jsonFile = new File(commonPath + File.separator + "group_0" + File.separator + "VirtoursData.json");

        // && stops at the first false test; a change of app language since the last sync forces a
        // new sync even within 24 hours.
        if (jsonFile.exists()
                && CACHE_ENABLED
                && (System.currentTimeMillis() - lastSyncMillis < MAX_GAP_MILLIS)
                && context.getString(R.string.language).equals(TourDataStorage.getLastLanguage(context))
        ) {
            // The cached case reports success within this call and leaves the stored sync time
            // unchanged.
            if (tourDataSyncListener != null) {
                tourDataSyncListener.onTourDataSynced(true);
            }
        } else {
            // The receiver is registered before the service starts, so a result broadcast sent
            // right away is not missed.
            registerTourDataReceiver();
            try {
                IntentServiceFactory.startActionFullSync(context, ISSynchronization.class, context.getResources().getString(R.string.language), clientData.getDataDirectoryName());
            } catch (Exception ex) {
                Log.e("EXCEPTION", ex.getMessage());
                // A sync that never started ends as a failed one; nobody is left waiting.
                IFullSync_OnFailure(ex.getMessage(), 0);
            }
        }
    }

    private void registerTourDataReceiver() {
        synchronizationBroadcastReceiver = IntentServiceFactory.fullSyncBR(this);
        LocalBroadcastManager.getInstance(context).
                registerReceiver(synchronizationBroadcastReceiver, IntentServiceFactory.fullSyncIF());
    }

    private void unregisterTourDataReceiver() {
        // The null check, the caught IllegalArgumentException and the reset below let each result
        // path call this more than once without effect.
        if (synchronizationBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(synchronizationBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("TourManager:", "empty catch: receiver has already unregistered");
            }
            synchronizationBroadcastReceiver = null;
        }
    }

    @Override
    public void IFullSync_OnSuccess() {
        unregisterTourDataReceiver();
        if (tourDataSyncListener != null) {
            // The new sync time is stored only when a listener is set.
            IsonzoXRApplication.getStorageData().setLastSync(System.currentTimeMillis());
            tourDataSyncListener.onTourDataSynced(true);
        }
    }

    @Override
    public void IFullSync_OnFailure(String errMessage, int resultCode) {
        unregisterTourDataReceiver();
        if (tourDataSyncListener != null) {
            // A failed sync still reports success unless clientData's main folder id is 0.
            if (clientData.getMainFolder().getId() == 0) {
                tourDataSyncListener.onTourDataSynced(false);
            } else {
                tourDataSyncListener.onTourDataSynced(true);
            }
        }
    }

    @Override
    public void IFullSync_OnUpdate(String updateMessage) {

    }

    @Override
    public void IFullSync_OnReauthenticationNeeded(String path) {
        // The app has no sign-in of its own: a refused token ends as a failed sync.
        IFullSync_OnFailure(path, 0);
    }

    public interface TourDataSyncListener {
        void onTourDataSynced(boolean success);
    }
}
