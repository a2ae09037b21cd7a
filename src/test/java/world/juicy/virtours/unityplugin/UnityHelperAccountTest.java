/*
 * Drives the account calls of UnityHelper against the backend test double. Replies are read
 * through the UnityPlayer messages that AndroidHost files by target object name. Calls that start
 * a service finish only when AndroidHost.runStartedServices runs them, so the login helper pairs
 * the two. Before every test, setUp resets the host state and selects the PROD URL profile.
 */
package world.juicy.virtours.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;
import support.AndroidHost;
import world.juicy.virtours.unityplugin.service.ClientData;

@RunWith(RobolectricTestRunner.class)
public class UnityHelperAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        UnityHelper.setUrlConfigurationProfile(context, "PROD");
    }

    private static String lastMessage() {
        // Each entry of SENT is an array whose element 2 is the payload; this returns the payload
        // of the most recent message to any target.
        return UnityPlayer.SENT.get(UnityPlayer.SENT.size() - 1)[2];
    }

    private void login(String username, String password) throws Exception {
        // "Login" is the target name under which the replies are filed, and it is what sentTo
        // reads back.
        UnityHelper.login(context, username, password, "Login");
        AndroidHost.runStartedServices();
    }

    @Test
    public void loginKeepsTheUserAndWrongPasswordFails() throws Exception {
        login("visitor@isonzoxr.example", "wrong");
        assertEquals(List.of("LoginCompletedFail"), AndroidHost.sentTo("Login"));
        // A failed login stores no user.
        assertNull(UnityHelper.getCurrentUserString(context));

        login("visitor@isonzoxr.example", "isonzo");
        assertEquals(List.of("LoginCompletedFail", "LoginCompletedOk"), AndroidHost.sentTo("Login"));
        String user = UnityHelper.getCurrentUserString(context);
        // The success reply carries the same user JSON that getCurrentUserString returns
        // afterwards.
        assertEquals(user, lastMessage());
        assertEquals("Isonzo Visitor", new JSONObject(user).getString("fullname"));
        // The data directory follows the user's group; the device test gets "group_2" by changing
        // ownerGroupId to 2.
        assertEquals("group_1", ClientData.getInstance(context).getDataDirectoryName());
        assertNull(ClientData.getInstance(context).getCurrentUser().getAvatarBase64());

        UnityHelper.logout(context);
        assertNull(UnityHelper.getCurrentUserString(context));
        // importLogin restores a session from an exported user string and returns true; malformed
        // JSON returns false.
        assertTrue(UnityHelper.importLogin(context, user));
        assertEquals(user, UnityHelper.getCurrentUserString(context));
        assertFalse(UnityHelper.importLogin(context, "{not json"));
    }

    @Test
    public void startupDateNotLaterThanTheLastOneLogsOut() throws Exception {
        // Passes on the first call, before any startup date is stored.
        assertTrue(UnityHelper.checkLastStartupDate(context));
        login("guide@isonzoxr.example", "soca");
        assertEquals("group_1", ClientData.getInstance(context).getDataDirectoryName());
        // Stores a last startup date one minute ahead, so the current start is not later than it.
        context.getSharedPreferences("VirtoursUnityGlue", Context.MODE_PRIVATE).edit()
                .putLong("lastStartupDate", System.currentTimeMillis() + 60000).commit();
        AndroidHost.reset();

        // The failed check also logs the user out.
        assertFalse(UnityHelper.checkLastStartupDate(context));
        assertNull(UnityHelper.getCurrentUserString(context));
    }

    @Test
    public void checkVersionOkAndUnsupported() throws Exception {
        UnityHelper.setProductClass(context, "explorer");
        UnityHelper.checkVersion(context, "Version");
        AndroidHost.runStartedServices();
        assertEquals(List.of("CheckVersionCompletedOk"), AndroidHost.sentTo("Version"));

        // The backend's supported-version list is static and shared, so "1.0" is added back in
        // finally, even if a call throws.
        BackendServer.SUPPORTED_VERSIONS.remove("1.0");
        try {
            UnityHelper.checkVersion(context, "Version");
            AndroidHost.runStartedServices();
        } finally {
            BackendServer.SUPPORTED_VERSIONS.add("1.0");
        }
        assertEquals(List.of("CheckVersionCompletedOk", "CheckVersionCompletedFailUnsupported"), AndroidHost.sentTo("Version"));
    }

    @Test
    public void theLicenceServerRefuses() throws Exception {
        // With no one logged in, the licence call fails at once and has no service to run.
        UnityHelper.manageLicense(context, true, "Licence");
        assertEquals(List.of("ManageLicenseCompletedFail"), AndroidHost.sentTo("Licence"));

        login("visitor@isonzoxr.example", "isonzo");
        UnityHelper.setProductClass(context, "explorer");
        UnityHelper.manageLicense(context, true, "Licence");
        AndroidHost.runStartedServices();
        // Element 1 is the reply to the second call; its payload, the last message sent, is
        // "unavailable".
        assertEquals("ManageLicenseCompletedInvalid", AndroidHost.sentTo("Licence").get(1));
        assertEquals("unavailable", lastMessage());
    }
}
