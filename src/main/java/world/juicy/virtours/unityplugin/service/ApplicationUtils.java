/*
 * Builds a readable version string for the running app, such as "pkg, v1.2 (5)", or returns an
 * empty string when the package lookup fails.
 */
package world.juicy.virtours.unityplugin.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ApplicationUtils {

    private ApplicationUtils() { }

    public static String getApplicationVersionString(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.packageName + ", v" + pi.versionName + " (" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ApplicationUtils", "Exception: " + e.getMessage());
        }

        return version;
    }

}
