/*
 * Moves the plugin's base directory to a new location and tells Unity where the data now is. run
 * reads the current base path before resetting it, so the old location is still known for
 * migration. If either lookup throws, the fail callback is sent with an empty payload and nothing
 * is moved. Otherwise migration runs on a new thread, and the OK callback with the new path is
 * sent from that thread only after migrate returns.
 */
package world.juicy.virtours.unityplugin.runnable;

import android.content.Context;
import android.util.Log;

import world.juicy.unitynativemessages.UnityMessageHelper;
import world.juicy.virtours.sync.utils.FileSyncUtils;
import world.juicy.virtours.sync.utils.FileUtils;

public class ResetBaseDirectoryRunnable extends AbstractUnityHelperRunnable {
    private static final String TAG = "ResetBaseDirectory";

    private static final String CALLBACK_COMPLETED_OK = "ResetCompletedOk";
    private static final String CALLBACK_COMPLETED_FAIL = "ResetCompletedFail";

    public ResetBaseDirectoryRunnable(Context context, String unityListenerNodeName) {
        super(context, unityListenerNodeName);
    }

    @Override
    public void run() {

        String oldBaseDirectoryPath, newBaseDirectoryPath;
        try {
            Context context = getContext();
            oldBaseDirectoryPath = FileUtils.getBaseDirectoryPath(context);
            newBaseDirectoryPath = FileUtils.resetBaseDirectoryPath(context);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.w(TAG, "Can't migrate -- FileUtils init: " + e.getLocalizedMessage());

            // An empty payload is sent because there is no path to report.
            UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, "");
            return;
        }


        // Copy/move old files to new base directory
        final String finalOldBaseDirectoryPath = oldBaseDirectoryPath;
        final String finalNewBaseDirectoryPath = newBaseDirectoryPath;
        (new Thread() {
            @Override
            public void run() {
                super.run();
                // This runs off the calling thread, so run returns before migration ends; Unity
                // learns of completion only through the OK callback.
                FileSyncUtils.migrate(finalOldBaseDirectoryPath, finalNewBaseDirectoryPath);

                UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_OK, finalNewBaseDirectoryPath);
            }
        }).start();
    }
}
