/*
 * Writes the device serial and a series of storage directory paths from android.os.Environment to
 * the Android log under the tag "Unity", one line per value. It returns nothing and keeps no
 * state, so a call only produces log output.
 */
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Helper2 {

    /**
     * Static, so it can be called without an instance; each value is fetched and logged at once,
     * in the order shown.
     */
    public static void DoThisInAndroid() {
        Log.i("Unity", "-----------> Hi, This is done in Native Android");
        Log.i("Unity", "-----------> Build.SERIAL: " +  Build.SERIAL);


        File rootDirectory = Environment.getRootDirectory();
        Log.i("Unity", "-----------> getRootDirectory: " +  rootDirectory.getAbsolutePath());

        File dataDirectory = Environment.getDataDirectory();
        Log.i("Unity", "-----------> getDataDirectory: " +  dataDirectory.getAbsolutePath());

        File downloadCacheDirectory = Environment.getDownloadCacheDirectory();
        Log.i("Unity", "-----------> getDownloadCacheDirectory: " +  downloadCacheDirectory.getAbsolutePath());

        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        Log.i("Unity", "-----------> getExternalStorageDirectory: " +  externalStorageDirectory.getAbsolutePath());

        // DIRECTORY_DOWNLOADS asks Environment for the shared Downloads folder on external
        // storage.
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Log.i("Unity", "-----------> getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS): " +  externalStoragePublicDirectory.getAbsolutePath());

        File externalStoragePublicDirectory2 = Environment.getExternalStoragePublicDirectory("");
        Log.i("Unity", "-----------> getExternalStoragePublicDirectory(''): " +  externalStoragePublicDirectory2.getAbsolutePath());
    }

}
