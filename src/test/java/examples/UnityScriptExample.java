/*
 * Replays in order the calls a Unity script makes on UnityHelper. The configuration setters come
 * first, then the version check, login, license, data sync and tour download. Each of these calls
 * is followed by AndroidHost.runStartedServices, and the example relies on that call to finish the
 * work the previous call started before the next step depends on it. The logout at the end is
 * followed by reading the current user, to show the effect of the logout.
 */
package examples;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.AndroidHost;
import world.juicy.virtours.unityplugin.UnityHelper;

/**
 * What a Unity script does with the plug-in, against the backend stand-in that is running at
 * -Dvirtours.base_url: each call below is one AndroidJavaClass.CallStatic of a C# script, and the
 * replies come back as the UnitySendMessage lines printed by the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UnityHelper.setUrlConfigurationProfile(context, "PROD");
        UnityHelper.setProductClass(context, "explorer");
        // The source priority goes in as a JSON array string, the form a script passes across the
        // bridge.
        UnityHelper.setDownloadSourcePriority(context, "[\"PROXY\",\"CDN\"]");
        System.out.println("App: " + UnityHelper.getAppInfoString(context) + ", API " + UnityHelper.getApiVersionName(context)
                + ", backend " + UnityHelper.getBackendUrl(context));

        UnityHelper.checkVersion(context, "Menu");
        AndroidHost.runStartedServices();
        UnityHelper.login(context, "visitor@isonzoxr.example", "isonzo", "Menu");
        AndroidHost.runStartedServices();
        UnityHelper.manageLicense(context, false, "Menu");
        AndroidHost.runStartedServices();
        UnityHelper.synchronizeData(context, "Menu");
        AndroidHost.runStartedServices();
        UnityHelper.downloadTour(context, "sasaki-belvedere", "Downloads");
        AndroidHost.runStartedServices();
        System.out.println("Data in " + UnityHelper.getBaseDirectory(context));
        UnityHelper.logout(context);
        // This runs after logout, so the printed string is the plug-in's current user once the
        // session has ended.
        System.out.println("User after logout: " + UnityHelper.getCurrentUserString(context));
    }
}
