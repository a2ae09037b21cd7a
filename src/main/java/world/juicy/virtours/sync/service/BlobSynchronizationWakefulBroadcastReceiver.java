/*
 * Passes a blob-synchronisation broadcast on to a service class chosen at runtime. It reads the
 * target class name, session tag, data directory name, common id and two flags from the incoming
 * intent. It copies them under the extra keys the service reads and starts that service through
 * WakefulBroadcastReceiver, so a wake lock covers the hand-off. If the named class cannot be
 * loaded, the error is logged and nothing is started.
 */
package world.juicy.virtours.sync.service;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import world.juicy.virtours.sync.utils.LogUtils;

public class BlobSynchronizationWakefulBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Keys the sender sets on the broadcast. onReceive renames them to the keys used on the
     * service intent.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String
            EXTRA_SERVICE_CLASS_NAME = "world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.SERVICE_CLASS_NAME",
            EXTRA_SESSION_TAG = "world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.SESSION_TAG",
            EXTRA_DATA_DIRECTORY_NAME = "world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.DATA_DIRECTORY_NAME",
            EXTRA_COMMON_ID = "world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.COMMON_ID",
            EXTRA_NOTIFICATION = "world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.NOTIFICATION",
            EXTRA_SKIP_OBSOLETE_REMOVAL = "world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.SKIP_OBSOLETE_REMOVAL";


    @Override
    public void onReceive(Context context, Intent intent) {
        final String serviceClassName = intent.getStringExtra(EXTRA_SERVICE_CLASS_NAME);
        final String tag = intent.getStringExtra(EXTRA_SESSION_TAG);
        final String dataDirectoryName = intent.getStringExtra(EXTRA_DATA_DIRECTORY_NAME);
        final String commonId = intent.getStringExtra(EXTRA_COMMON_ID);
        // Missing flags default to false; missing strings come back as null and are forwarded as
        // null.
        final boolean notification = intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
        final boolean skipObsoleteRemoval = intent.getBooleanExtra(EXTRA_SKIP_OBSOLETE_REMOVAL, false);
        try {
            // The name must be fully qualified. A class that cannot be loaded ends in the catch
            // below.
            final Class clazz = Class.forName(serviceClassName);
            final Intent synchronizationIntent = new Intent(context, clazz);
            // This action and these extra keys belong to the started service and differ from this
            // receiver's EXTRA_ keys, so renaming either side means updating this mapping too.
            synchronizationIntent.setAction("world.juicy.virtours.sync.service.action.blob_sync");
            synchronizationIntent.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", tag);
            synchronizationIntent.putExtra("world.juicy.virtours.sync.service.AbstractBlobIntentService.Extra.DATA_DIRECTORY_NAME", dataDirectoryName);
            synchronizationIntent.putExtra("world.juicy.virtours.sync.service.AbstractBlobIntentService.Extra.COMMON_ID", commonId);
            synchronizationIntent.putExtra("world.juicy.virtours.sync.service.AbstractBlobIntentService.Extra.NOTIFICATION", notification);
            synchronizationIntent.putExtra("world.juicy.virtours.sync.service.AbstractBlobIntentService.Extra.SKIP_OBSOLETE_REMOVAL", skipObsoleteRemoval);

            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, synchronizationIntent);
        } catch(ClassNotFoundException | ClassCastException e) {
            LogUtils.e("BlobSync", "BlobSynchronizationWakefulBroadcastReceiver: EXTRA_SERVICE_CLASS_NAME "
                    + serviceClassName + " does not resolve to a subclass of AbstractBlobIntentService");
        }
    }
}
