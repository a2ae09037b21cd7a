/*
 * Static entry points that the Unity side calls to reach Android code. Most calls pass through to
 * the ClientData singleton, the file server service, the NetworkMonitor singleton, or a runnable
 * whose run() is called directly on the calling thread. Downloads take one path: the public
 * overloads fill in defaults, build BlobOperationsCollector.Options, pick or register a broadcast
 * receiver in getBlobDownloadRunnable, and hand everything to
 * BlobOperationsCollector.checkAndRetrieveMultimediaData. The only shared static state is
 * backgroundBlobSyncBroadcastReceiver. Downloads reuse it only if startBackgroundDownloadListener
 * ran before them with the same node name and progress flag; otherwise each download registers its
 * own throwaway receiver.
 */
package world.juicy.virtours.unityplugin;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.unitynativemessages.UnityMessageHelper;
import world.juicy.virtours.httpserver.service.FileServerService;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.utils.BlobOperationsCollector;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;
import world.juicy.virtours.unityplugin.network.NetworkMonitor;
import world.juicy.virtours.unityplugin.runnable.BlobDownloadRunnable;
import world.juicy.virtours.unityplugin.runnable.IsAliveRunnable;
import world.juicy.virtours.unityplugin.runnable.LicenseManagementRunnable;
import world.juicy.virtours.unityplugin.runnable.LoginRunnable;
import world.juicy.virtours.unityplugin.runnable.ResetBaseDirectoryRunnable;
import world.juicy.virtours.unityplugin.runnable.SyncRunnable;
import world.juicy.virtours.unityplugin.service.ApplicationUtils;
import world.juicy.virtours.unityplugin.service.BlobOperationUtils;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.ISBlobDownloader;
import world.juicy.virtours.unityplugin.service.ShareUtils;
import world.juicy.virtours.unityplugin.service.ThrowAwayUnityBroadcastReceiver;
import world.juicy.virtours.unityplugin.service.UnityBroadcastReceiver;
import world.juicy.virtours.unityplugin.service.UnityIntentServiceFactory;

/**
 * Helper class with methods for calling from the Unity application.
 * Can be invoked by calling static methods like
 * {@code new AndroidJavaClass("world.juicy.virtours.unityplugin.UnityHelper")
 * .CallStatic<String>("getAppInfoString", new object[] { context });}
 */
public class UnityHelper {
    /**
     * Log tag for the messages written under this class's name; the download-listener messages use
     * the separate "Download" tag.
     */
    private static final String TAG = "UnityHelper";
    /**
     * Set only by startBackgroundDownloadListener and cleared only by
     * stopBackgroundDownloadListener; null means no background listener, so every download gets
     * its own throwaway receiver. The field is not synchronized, so callers are expected to use it
     * from one thread.
     */
    private static UnityBroadcastReceiver backgroundBlobSyncBroadcastReceiver;

    /**
     * Never instantiated; every member is static.
     */
    private UnityHelper() {
    }

    public static String getAppInfoString(Context context) {
        return ApplicationUtils.getApplicationVersionString(context);
    }

    public static String getApiVersionName(Context context) {
        return context.getString(R.string.api_version_name);
    }

    /**
     * Returns null instead of throwing when the directory is missing, so the Unity caller must
     * check for null.
     */
    public static String getBaseDirectory(Context context) {
        try {
            return FileUtils.getBaseDirectoryPath(context);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.w(TAG, "getBaseDirectory(): FileUtils init: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * run() is called directly, so the reset happens on the caller's thread before this returns;
     * the same holds for checkVersion, login, manageLicense and synchronizeData.
     */
    public static void resetBaseDirectory(Context context, String nodeName) {
        new ResetBaseDirectoryRunnable(context, nodeName).run();
    }

    public static void startNetworkMonitor(Context context, String nodeName) {
        NetworkMonitor.getInstance().start(context, nodeName);
    }

    public static void stopNetworkMonitor(Context context, String nodeName) {
        NetworkMonitor.getInstance().stop(context, nodeName);
    }

    public static void stopAllNetworkMonitors(Context context) {
        NetworkMonitor.getInstance().stopAll(context);
    }

    public static void setUrlConfigurationProfile(Context context, String configurationProfile) {
        // The profile string selects a configuration that is stored in ClientData, so
        // getBackendUrl returns the backend of the profile set most recently.
        UrlConfiguration configuration = UrlConfiguration.createConfiguration(configurationProfile);
        ClientData.getInstance(context).setUrlConfiguration(configuration);
    }

    public static String getBackendUrl(Context context) {
        return ClientData.getInstance(context).getUrlConfiguration().getBackendUrl();
    }

    /**
     * The server is started for the data directory that ClientData reports at the moment of the
     * call; a later change of that directory does not restart it.
     */
    public static void startFileServer(Context context) {
        ClientData clientData = ClientData.getInstance(context);
        String dataDirectory = clientData.getDataDirectoryName();
        context.startService(FileServerService.getStartFileServerIntent(context, dataDirectory, false));
    }

    public static void stopFileServer(Context context) {
        context.startService(FileServerService.getStopFileServerIntent(context));
    }

    public static void setFileServerUrl(Context context, String ip) {
        String url = null;
        if (!TextUtils.isEmpty(ip)) {
            url = "https://" + ip + ":" + FileServerService.PORT_NUMBER + "/";
        }
        ClientData.getInstance(context).setFileServerUrl(url);
    }

    public static void setProductClass(Context context, String productClass) {
        ClientData.getInstance(context).setProductClass(productClass);
    }

    /**
     * Returns the user's original JSON as it was stored, or null when no user is set, for example
     * after logout.
     */
    public static String getCurrentUserString(Context context) {
        User user = ClientData.getInstance(context).getCurrentUser();
        if (user == null)
            return null;
        else
            return user.getSourceJson();
    }

    /**
     * A string that ClientData cannot parse is reported as false instead of an exception, so Unity
     * only has to check the boolean.
     */
    public static boolean importLogin(Context context, String userJsonString) {
        try {
            ClientData.getInstance(context).setCurrentUser(userJsonString);
            return true;
        } catch (ClientData.UserParseException e) {
            return false;
        }
    }

    public static void logout(Context context) {
        // The cast selects the User overload of setCurrentUser rather than the String overload
        // that parses JSON; passing null clears the current user.
        ClientData.getInstance(context).setCurrentUser((User)null);
    }

    /**
     * Passes ClientData's startup-date check straight back to Unity.
     */
    public static boolean checkLastStartupDate(Context context) {
        return ClientData.getInstance(context).checkLastStartupDate();
    }

    public static void checkVersion(Context context, String nodeName) {
        new IsAliveRunnable(context, nodeName).run();
    }

    public static void login(Context context, String username, String password, String nodeName) {
        new LoginRunnable(context, username, password, nodeName).run();
    }

    public static void manageLicense(Context context, boolean isSimulator, String nodeName) {
        new LicenseManagementRunnable(context, isSimulator, nodeName).run();
    }

    public static void synchronizeData(Context context, String nodeName) {
        new SyncRunnable(context, nodeName).run();
    }

    public static void setDownloadSourcePriority(Context context, String priority) {
        ClientData.getInstance(context).setDownloadSourcePriority(priority);
    }

    // Version with default videoDownloadPolicy
    public static void downloadAll(Context context, String unityListenerNodeName) {
        downloadAll(context,
                BlobOperationsCollector.VideoDownloadPolicy.FULL_RESOLUTION.toString(),
                true /* notifyDownloadProgress */, false /* foreground */, unityListenerNodeName);
    }

    // Foreground/Background version with default videoDownloadPolicy
    public static void downloadAll(Context context, boolean foreground, String unityListenerNodeName) {
        downloadAll(context,
                BlobOperationsCollector.VideoDownloadPolicy.FULL_RESOLUTION.toString(),
                true /* notifyDownloadProgress */, foreground, unityListenerNodeName);
    }

    // Version without notifyDownloadProgress
    public static void downloadAll(Context context, String videoDownloadPolicy, String unityListenerNodeName) {
        downloadAll(context, videoDownloadPolicy,
                true /* notifyDownloadProgress */, false /* foreground */, unityListenerNodeName);
    }

    // Foreground/Background version without notifyDownloadProgress
    public static void downloadAll(Context context, String videoDownloadPolicy,
                                   boolean foreground, String unityListenerNodeName)
    {
        downloadAll(context, videoDownloadPolicy,
                true /* notifyDownloadProgress */, foreground, unityListenerNodeName);
    }

    /**
     * Main downloadAll overload: always fully recursive and prefers cubemaps. A policy name that
     * is not an exact enum constant name (valueOf is case-sensitive) falls back to
     * FULL_RESOLUTION; for example "full_resolution" ends up as FULL_RESOLUTION through the catch,
     * not through a match.
     */
    public static void downloadAll(Context context, String videoDownloadPolicy,
                                   boolean notifyDownloadProgress, boolean foreground, String unityListenerNodeName) {
        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();
        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;
        options.cubemapIfAvailable = true;
        try {
            options.videoDownloadPolicy =
                    BlobOperationsCollector.VideoDownloadPolicy.valueOf(videoDownloadPolicy);
        } catch (IllegalArgumentException ex) {
            options.videoDownloadPolicy = BlobOperationsCollector.VideoDownloadPolicy.FULL_RESOLUTION;
        }
        // The millisecond timestamp becomes the session tag that ties this run to its receiver and
        // to any failure report.
        String sessionTag = String.valueOf(System.currentTimeMillis());
        doDownloadAll(context, options, notifyDownloadProgress, foreground,
                sessionTag, unityListenerNodeName);
    }

    /**
     * Thumbnail download in the background, reporting progress.
     */
    public static void downloadAllThumbnails(Context context, String unityListenerNodeName) {
        downloadAllThumbnails(context, false /* foreground */, unityListenerNodeName);
    }

    /**
     * Unlike downloadAll, this sets only thumbnailsOnly and leaves cubemapIfAvailable and
     * videoDownloadPolicy at whatever Options starts with.
     */
    public static void downloadAllThumbnails(Context context, boolean foreground, String unityListenerNodeName) {
        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();
        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;
        options.thumbnailsOnly = true;
        String sessionTag = String.valueOf(System.currentTimeMillis());
        doDownloadAll(context, options, true /* notifyDownloadProgress */,
                foreground, sessionTag, unityListenerNodeName);
    }

    /**
     * Shared tail of the downloadAll and downloadAllThumbnails paths. The receiver is chosen or
     * registered before collection starts, so a directory error is reported with blobSyncFailure
     * under the same sessionTag the receiver was given.
     */
    private static void doDownloadAll(Context context, BlobOperationsCollector.Options options,
                                      boolean notifyDownloadProgress, boolean foreground,
                                      String sessionTag, String unityListenerNodeName)
    {
        ClientData clientData = ClientData.getInstance(context);
        String dataDirectoryName = clientData.getDataDirectoryName();
        String commonId = clientData.getCommonId();

        BlobDownloadRunnable downloadRunnable = getBlobDownloadRunnable(
                context, notifyDownloadProgress, foreground, sessionTag, unityListenerNodeName);
        try {
            // Collection starts at ClientData's main folder, so everything under it is considered,
            // as the recursion option allows.
            BlobOperationsCollector.checkAndRetrieveMultimediaData(
                    new FileUtils(context, dataDirectoryName, commonId),
                    ClientData.getInstance(context).getMainFolder(),
                    options, downloadRunnable);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.e(TAG, "Error in FileUtils: can't download: " + e.getLocalizedMessage());
            IntentServiceFactory.blobSyncFailure(context, e.getLocalizedMessage(), sessionTag);
        }
    }

    /**
     * Tour download in the background at full video resolution, reporting progress.
     */
    public static void downloadTour(Context context, String tourId, String unityListenerNodeName) {
        downloadTour(context, tourId,
                BlobOperationsCollector.VideoDownloadPolicy.FULL_RESOLUTION.toString(),
                true /* notifyDownloadProgress */, false /* foreground */, unityListenerNodeName);
    }

    /**
     * Same defaults as the overload above, with the caller choosing foreground or background.
     */
    public static void downloadTour(Context context, String tourId, boolean foreground, String unityListenerNodeName) {
        downloadTour(context, tourId,
                BlobOperationsCollector.VideoDownloadPolicy.FULL_RESOLUTION.toString(),
                true /* notifyDownloadProgress */, foreground, unityListenerNodeName);
    }

    /**
     * The caller picks the video policy; the download runs in the background and reports progress.
     */
    public static void downloadTour(Context context, String tourId,
                                    String videoDownloadPolicy, String unityListenerNodeName) {
        downloadTour(context, tourId, videoDownloadPolicy,
                true /* notifyDownloadProgress */, false /* foreground */, unityListenerNodeName);
    }

    /**
     * The caller picks the video policy and foreground mode; progress is always reported.
     */
    public static void downloadTour(Context context, String tourId,
                                    String videoDownloadPolicy, boolean foreground, String unityListenerNodeName) {
        downloadTour(context, tourId, videoDownloadPolicy,
                true /* notifyDownloadProgress */, foreground, unityListenerNodeName);
    }

    /**
     * Builds the same Options as downloadAll, but starts from a single tour and uses tourId itself
     * as the session tag. Two downloads of the same tour therefore share a tag, while downloadAll
     * always makes a new one.
     */
    public static void downloadTour(Context context, String tourId,
                                    String videoDownloadPolicy, boolean notifyDownloadProgress, boolean foreground,
                                    String unityListenerNodeName) {
        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();
        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;
        options.cubemapIfAvailable = true;
        try {
            options.videoDownloadPolicy =
                    BlobOperationsCollector.VideoDownloadPolicy.valueOf(videoDownloadPolicy);
        } catch (IllegalArgumentException ex) {
            options.videoDownloadPolicy = BlobOperationsCollector.VideoDownloadPolicy.FULL_RESOLUTION;
        }

        ClientData clientData = ClientData.getInstance(context);
        String dataDirectoryName = clientData.getDataDirectoryName();
        String commonId = clientData.getCommonId();

        // The receiver is registered before findTour runs, so it exists to match the failure
        // reported below when the tour is missing.
        BlobDownloadRunnable downloadRunnable = getBlobDownloadRunnable(
                context, notifyDownloadProgress, foreground, tourId, unityListenerNodeName);
        try {
            BlobOperationsCollector.checkAndRetrieveMultimediaData(
                    new FileUtils(context, dataDirectoryName, commonId),
                    ClientData.getInstance(context).findTour(tourId),
                    options, downloadRunnable);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.e(TAG, "Error in FileUtils: can't download: " + e.getLocalizedMessage());
            IntentServiceFactory.blobSyncFailure(context, e.getLocalizedMessage(), tourId);
        } catch (ClientData.NotFoundException e) {
            Log.e(TAG, "Error searching tour: " + e.getLocalizedMessage());
            IntentServiceFactory.blobSyncFailure(context, e.getLocalizedMessage(), tourId);
        }
    }

    /**
     * Does nothing if a listener already exists, so a second call with a different node name or
     * progress flag keeps the first listener's settings. To change them, call
     * stopBackgroundDownloadListener first.
     */
    public static void startBackgroundDownloadListener(Context context,
                                                       boolean notifyDownloadProgress,
                                                       String unityListenerNodeName) {
        if (backgroundBlobSyncBroadcastReceiver == null) {
            backgroundBlobSyncBroadcastReceiver = new UnityBroadcastReceiver(
                    notifyDownloadProgress,unityListenerNodeName);
            Log.i("Download","Background download listener STARTED!");
            // Registered with the same intent filter the throwaway receivers use, so it receives
            // the same blob-sync broadcasts.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    backgroundBlobSyncBroadcastReceiver,
                    UnityIntentServiceFactory.extendedBlobSyncIF());
        }
    }

    /**
     * Safe to call when no listener was started.
     */
    public static void stopBackgroundDownloadListener(Context context) {
        if (backgroundBlobSyncBroadcastReceiver != null) {
            Log.w("Download","Background download listener explicitly STOPPED!");
            try {
                // An IllegalArgumentException from unregistering is swallowed so that the field
                // below is cleared in every case.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(backgroundBlobSyncBroadcastReceiver);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver was not registered
            }
            backgroundBlobSyncBroadcastReceiver = null;
        }
    }

    /**
     * Decides which receiver a download reports to. The background receiver is reused only when
     * both its node name and its progress flag match the request. For example, with a listener
     * started as ("Manager", true), downloadAll(ctx, "Manager") shares it, but a request with
     * notifyDownloadProgress false registers a new throwaway receiver.
     */
    private static BlobDownloadRunnable getBlobDownloadRunnable(Context context,
                                                                boolean notifyDownloadProgress,
                                                                boolean foreground,
                                                                String sessionTag,
                                                                String unityListenerNodeName) {
        // Reads the static field once into a local, so the null check and the later uses see the
        // same receiver.
        UnityBroadcastReceiver sharedReceiver = backgroundBlobSyncBroadcastReceiver;
        if (sharedReceiver != null) {
            String listenerNodeName = sharedReceiver.getUnityListenerNodeName();
            boolean listenerNotifyDownloadProgress = sharedReceiver.isNotifyDownloadProgress();
            // we can share the receiver?
            if (listenerNodeName.equals(unityListenerNodeName) && (notifyDownloadProgress == listenerNotifyDownloadProgress)) {
                return new BlobDownloadRunnable(context, sharedReceiver, foreground, sessionTag);
            }
        }
        // The throwaway receiver is given the session tag and the context, and it is not stored
        // here; this method never unregisters it.
        ThrowAwayUnityBroadcastReceiver receiver = new ThrowAwayUnityBroadcastReceiver(
                context, notifyDownloadProgress, unityListenerNodeName, sessionTag);
        Log.i("Download","ThrowAway download listener for sessionTag: " + sessionTag + " STARTED!");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                UnityIntentServiceFactory.extendedBlobSyncIF());
        return new BlobDownloadRunnable(context, receiver, foreground, sessionTag);
    }

    /**
     * Serializes ClientData's pending blob operations into a JSON object of key to long value and
     * returns it as text. If the base directory is missing, it returns "{}".
     */
    public static String getPendingOperationsIndex(Context context) {
        ClientData clientData = ClientData.getInstance(context);
        String dataDirectoryName = clientData.getDataDirectoryName();
        String commonId = clientData.getCommonId();

        JSONObject index = new JSONObject();
        try {
            Bundle result = BlobOperationUtils.getDownloadIndex(
                    new FileUtils(context, dataDirectoryName, commonId),
                    clientData.getPendingBlobOperations());
            for (String key : result.keySet()) {
                try {
                    // Each key is copied on its own, so one key that fails to serialize is logged
                    // and skipped rather than losing the whole index.
                    index.put(key, result.getLong(key));
                } catch (JSONException e) {
                    Log.e(TAG, "Error serializing " + key + " to index: " + e.getLocalizedMessage());
                }
            }
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            // log a warn, and return an empty index
            Log.w(TAG, "getPendingOperationsIndex(): FileUtils init: " + e.getLocalizedMessage());
        }
        return index.toString();
    }

    public static void startPendingDownloads(Context context,
                                             boolean notifyDownloadProgress,
                                             String unityListenerNodeName)
    {
        startPendingDownloads(context, notifyDownloadProgress,
                false /* foreground */, unityListenerNodeName);
    }

    /**
     * Runs the operations already pending, with a fresh timestamp as the session tag. There is no
     * collection step here, unlike the download methods, and run() is called on the caller's
     * thread.
     */
    public static void startPendingDownloads(Context context,
                                             boolean notifyDownloadProgress, boolean foreground,
                                             String unityListenerNodeName)
    {
        String sessionTag = String.valueOf(System.currentTimeMillis());
        BlobDownloadRunnable downloadRunnable = getBlobDownloadRunnable(
                context, notifyDownloadProgress, foreground, sessionTag, unityListenerNodeName);
        downloadRunnable.run();
    }

    /**
     * Pauses with a null session tag; what the service does with null is decided in
     * IntentServiceFactory.
     */
    public static void pauseDownloads(Context context) {
        pauseDownloads(context, null);
    }

    /**
     * Only sends the stop request and keeps the pending operations in ClientData, so
     * startPendingDownloads can resume them later.
     */
    public static void pauseDownloads(Context context, String sessionTag) {
        IntentServiceFactory.stopActionBlobSync(context, ISBlobDownloader.class, sessionTag);
    }

    /**
     * Stops with a null session tag, as pauseDownloads does, and then also discards the pending
     * operations.
     */
    public static void stopAllDownloads(Context context) {
        stopAllDownloads(context, null);
    }

    /**
     * Sends the same stop request as pauseDownloads, then clears ClientData's blob operations.
     * After that, getPendingOperationsIndex reports nothing to resume.
     */
    public static void stopAllDownloads(Context context, String sessionTag) {
        IntentServiceFactory.stopActionBlobSync(context, ISBlobDownloader.class, sessionTag);
        ClientData.getInstance(context).clearBlobOperations();
    }

    /**
     * Nothing is returned to Unity. An unreadable attachment or a missing email app is shown to
     * the user as a toast, and in either case no activity is started.
     */
    public static void sendEmail(Context context, String address, String subject,
                                 String body, String attachmentPath) {
        Intent intent;
        try {
            intent = ShareUtils.getSendEmailIntent(context, address, subject, body, attachmentPath);
            context.startActivity(intent);
        } catch (ShareUtils.AttachmentException e) {
            UnityMessageHelper.showToast(context, context.getString(R.string.error_attachment_unreadable));
        } catch (ActivityNotFoundException e) {
            UnityMessageHelper.showToast(context, context.getString(R.string.error_activity_not_found_email));
        }
    }
}
