/*
 * Hands launch settings to a Unity player by writing them into a SharedPreferences file named
 * after the app package, and measures the device traits stored with them. WriteUnityPrefs finds
 * the data root through ClientData and FileUtils. It stores flags as 1 or 0 ints, stores or
 * removes the optional tour, panorama and AR tour ids, and commits all values in one write. The
 * two device checks query total memory each time they are called.
 */
package it.ikon.isonzoxr.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import it.ikon.isonzoxr.R;

import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.service.ClientData;

public class UnityUtilities {

    // Unity SharedPreferences keys
    private static final String UNITY_PREFERENCE_FINISHACTIVITYONEXIT = "closeActivityOnExit";
    private static final String UNITY_PREFERENCE_AR_MODE_DISABLED = "arModeDisabled";
    private static final String UNITY_PREFERENCE_VR_CAPABLE = "vrCapable";
    private static final String UNITY_PREFERENCE_LOW_MEMORY_DEVICE = "lowMemoryDevice";
    private static final String UNITY_PREFERENCE_VR_MODE_ENABLED = "vrModeEnabled";
    private static final String UNITY_PREFERENCE_PRESENTATION_MODE = "presentationMode";
    private static final String UNITY_PREFERENCE_BASE_PATH = "basePath";
    private static final String UNITY_PREFERENCE_AR_POIS = "ARContentPOIs";
    private static final String UNITY_PREFERENCE_TOUR_ID = "tourId";
    private static final String UNITY_PREFERENCE_PANORAMA_ID = "panoramaId";
    private static final String UNITY_PREFERENCE_AR_TOUR_ID = "ARContentTourId";
    private static final String UNITY_PREFERENCE_FORCE_RELOAD = "forceReload";
    private static final String UNITY_PREFERENCE_XR_INSTANCE = "XRInstance";
    private static final String UNITY_PREFERENCE_APP_LANGUAGE = "appLanguage";
    private static final String UNITY_ACTIVITY_CLASSNAME = "it.ikon.virtours.player.UnityPlayerActivity";

    /**
     * Return instance of shared preferences used by Unity application.
     *
     * @return shared preferences
     */
    public static SharedPreferences getUnitySharedPreferences(Context ctx) {
        // The file name is the package name plus .v2.playerprefs; MODE_MULTI_PROCESS makes Android
        // check the file on disk for changes by another process when it is opened.
        String unityAppSharedPreferenceName = ctx.getApplicationContext().getPackageName() + ".v2.playerprefs";
        SharedPreferences unityAppSharedPreferences = ctx.getSharedPreferences(
                unityAppSharedPreferenceName, Context.MODE_MULTI_PROCESS);
        return unityAppSharedPreferences;
    }

    /**
     * Sets the sharedPreferences used to pass information to the Unity application.
     *
     * @param context Current Android context
     * @param tourId Tour id, null for tours selection
     * @param panoramaId Panorama id, null for tour current panorama or first panorama
     * @param vrModeEnabled VR mode enabled
     * @param arTourId AR tour id, null for current tour or first tour
     * @param arModeDisabled AR mode disabled
     * @param arContentPois ARContent with POIs or markers
     */
    public static void WriteUnityPrefs(Context context, String tourId, String panoramaId, boolean vrModeEnabled, String arTourId, boolean arModeDisabled,
                                       boolean arContentPois) {
        // Any exception in the body, such as a null data root directory, is logged and leaves the
        // stored values unchanged, since commit is then never reached.
        try{
            ClientData clientData = ClientData.getInstance(context);
            String dataDirectoryName = clientData.getDataDirectoryName();
            String commonId = clientData.getCommonId();

            FileUtils fUtils = new FileUtils(context, dataDirectoryName, commonId);
            String basePath = fUtils.getDataRootDirectory().getAbsolutePath();
            if(basePath != null){
                SharedPreferences.Editor editor = getUnitySharedPreferences(context).edit();

                editor.putString(UNITY_PREFERENCE_XR_INSTANCE, "IsonzoXR");
                editor.putString(UNITY_PREFERENCE_BASE_PATH, basePath);
                editor.putString(UNITY_PREFERENCE_APP_LANGUAGE, context.getResources().getString(R.string.language));
                // Booleans are stored as 1 or 0 ints, and the device traits are recomputed on each
                // call.
                editor.putInt(UNITY_PREFERENCE_VR_CAPABLE, isVRCapableDevice(context) ? 1 : 0);
                editor.putInt(UNITY_PREFERENCE_LOW_MEMORY_DEVICE, isLowMemoryDevice(context) ? 1 : 0);
                editor.putInt(UNITY_PREFERENCE_VR_MODE_ENABLED, vrModeEnabled ? 1 : 0);
                editor.putInt(UNITY_PREFERENCE_AR_MODE_DISABLED, arModeDisabled ? 1 : 0);
                // Presentation mode is always 1 and close-on-exit always 0, whatever the
                // arguments.
                editor.putInt(UNITY_PREFERENCE_PRESENTATION_MODE, 1);
                editor.putInt(UNITY_PREFERENCE_FINISHACTIVITYONEXIT, 0);
                editor.putInt(UNITY_PREFERENCE_AR_POIS, arContentPois ? 1 : 0);
                // A panorama id is stored only with a tour id, and a null tour removes both keys,
                // so ids from an earlier write are not carried over. With tour A and a null
                // panorama, tour A is kept and any old panorama is cleared.
                if(tourId != null){
                    editor.putString(UNITY_PREFERENCE_TOUR_ID, tourId);
                    if(panoramaId != null){
                        editor.putString(UNITY_PREFERENCE_PANORAMA_ID, panoramaId);
                    }
                    else{
                        editor.remove(UNITY_PREFERENCE_PANORAMA_ID);
                    }
                }
                else{
                    editor.remove(UNITY_PREFERENCE_TOUR_ID);
                    editor.remove(UNITY_PREFERENCE_PANORAMA_ID);
                }
                // A null AR tour id removes the old key for the same reason.
                if(arTourId != null){
                    editor.putString(UNITY_PREFERENCE_AR_TOUR_ID, arTourId);
                }
                else{
                    editor.remove(UNITY_PREFERENCE_AR_TOUR_ID);
                }
                editor.putInt(UNITY_PREFERENCE_FORCE_RELOAD, 1);

                // commit() returns only after the disk write, so the values are stored before the
                // caller continues; its boolean result is not checked.
                editor.commit();
            }
            else{
                Log.e("WriteUnityPres", "Can't retrieve basePath");
            }
        }
        catch (Exception e){
            Log.e("WriteUnityPres", "exception: Can't retrieve basePath");
        }
    }

    /**
     * @param context Current Android context
     * @return true if device has at least 1800 MB of total memory
     */
    public static boolean isLowMemoryDevice(Context context){
        // 1,048,576 = 1024 * 1024 bytes per MB.
        final int bytesInMegaByte = 1048576;

        MemoryInfo memoryInfo = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // Integer division truncates: 1,887,436,800 bytes is exactly 1800 MB and gives true, while
        // one byte less gives 1799 MB and false.
        long totalMemoryMB = memoryInfo.totalMem / bytesInMegaByte;

        return (totalMemoryMB >= 1800.00);
    }

    /**
     * @param context Current Android context
     * @return true if device is VR capable
     */
    public static boolean isVRCapableDevice(Context context){
        // True only with a gyroscope, at least 1800 MB and a false isTablet resource: a 2048 MB
        // phone with a gyroscope qualifies, while the same hardware flagged as a tablet does not.
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);

        final int bytesInMegaByte = 1048576;

        MemoryInfo memoryInfo = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        long totalMemoryMB = memoryInfo.totalMem / bytesInMegaByte;

        boolean hasEnoughMemory = totalMemoryMB >= 1800.00;

        boolean hasGyroscope = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);

        boolean isVRCapableDevice = hasGyroscope && hasEnoughMemory && !isTablet;

        return isVRCapableDevice;
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private UnityUtilities(){

    }
}
