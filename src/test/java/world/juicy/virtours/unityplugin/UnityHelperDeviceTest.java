/*
 * Exercises the UnityHelper features that involve the device. These are serving tours to another
 * device through the local file server, resuming downloads after boot, watching connectivity,
 * moving the base directory, reading stored settings and sharing a file by e-mail. setUp signs in
 * as the visitor and synchronises, so every test starts with the sample tree in the visitor's
 * group folder. tearDown stops the file server so its port is free for the next test. Work done on
 * other threads is awaited by polling, at most 100 rounds of 50 ms, before any assertion.
 */
package world.juicy.virtours.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import support.AndroidHost;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.config.DownloadSource;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;
import world.juicy.virtours.unityplugin.service.BlobDownloaderOnBootReceiver;
import world.juicy.virtours.unityplugin.service.ClientData;

@RunWith(RobolectricTestRunner.class)
public class UnityHelperDeviceTest {

    private static final String TOUR = "sasaki-belvedere";
    /**
     * The panorama's path relative to a data root, used for both the serving and the receiving
     * folder.
     */
    private static final String PANO = "tours/" + TOUR + "/" + TOUR + "_pano.png";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AndroidHost.signInAsVisitor(context);
        UnityHelper.synchronizeData(context, "Sync");
        AndroidHost.runStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        UnityHelper.stopFileServer(context);
        AndroidHost.runStartedServices();
    }

    private File dataRoot() throws Exception {
        return AndroidHost.dataRoot(context);
    }

    private String lastTo(String node) {
        // Returns null when nothing was sent to the node, which lets the polling loops use it as
        // their stop condition.
        List<String> sent = AndroidHost.sentTo(node);
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void aTourComesFromTheFileServerOfAnotherDevice() throws Exception {
        // The tour download and the server start are both run by the single runStartedServices
        // call.
        UnityHelper.downloadTour(context, TOUR, "Download");
        UnityHelper.startFileServer(context);
        AndroidHost.runStartedServices();
        File served = new File(dataRoot(), PANO);
        assertTrue(served.exists());

        // The other device: another group's data folder holding the same tour data, no backend.
        String user = UnityHelper.getCurrentUserString(context).replace("\"ownerGroupId\":1", "\"ownerGroupId\":2");
        File otherRoot = new FileUtils(context, "group_2").getDataRootDirectory();
        Files.copy(new File(dataRoot(), "VirtoursData.json").toPath(), new File(otherRoot, "VirtoursData.json").toPath());
        assertTrue(UnityHelper.importLogin(context, user));
        assertEquals(otherRoot, dataRoot());
        // Points the backend at a loopback address where the test runs no server, so the media can
        // come only from the file server.
        System.setProperty(UrlConfiguration.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        UnityHelper.setUrlConfigurationProfile(context, "PROD");

        // The file server is given by host alone.
        UnityHelper.setFileServerUrl(context, "127.0.0.1");
        UnityHelper.downloadTour(context, TOUR, "Download");
        AndroidHost.runStartedServices();
        assertEquals("DownloadCompletedOk", lastTo("Download"));
        // The received panorama is byte-for-byte the served one.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(otherRoot, PANO).toPath()));

        UnityHelper.stopFileServer(context);
        AndroidHost.runStartedServices();
        // After the server stops, the same download fails and leaves no file behind.
        new File(otherRoot, PANO).delete();
        UnityHelper.downloadTour(context, TOUR, "Download");
        AndroidHost.runStartedServices();
        assertEquals("DownloadCompletedFail", lastTo("Download"));
        assertFalse(new File(otherRoot, PANO).exists());
    }

    @Test
    public void bootResumesThePersistedDownloadQueue() throws Exception {
        UnityHelper.setProductClass(context, "explorer");
        // Setting the product class first makes downloadTour, with only the main looper idled,
        // queue the panorama without running the download service.
        UnityHelper.downloadTour(context, TOUR, "Download");
        shadowOf(context.getMainLooper()).idle();
        assertTrue(UnityHelper.getPendingOperationsIndex(context).contains(TOUR + "_pano.png"));
        AndroidHost.reset();

        // The receiver is called directly with a boot intent; after the reset, the file arrives
        // only through what the receiver starts from the stored queue.
        new BlobDownloaderOnBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.runStartedServices();
        assertTrue(new File(dataRoot(), PANO).exists());
        assertEquals("{}", UnityHelper.getPendingOperationsIndex(context));
    }

    /**
     * Polls up to 100 × 50 ms, about 5 s, until some service has started, idling the main looper
     * so broadcasts are delivered, and then runs the started services.
     */
    private void waitForStartedService() throws Exception {
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
            shadowOf(context.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AndroidHost.runStartedServices();
    }

    @Test
    public void networkMonitorReportsConnectivityChanges() throws Exception {
        UnityHelper.startNetworkMonitor(context, "Network");
        // A connectivity change starts a reachability check, whose reply reaches the monitor's
        // node as onConnected.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForStartedService();
        assertEquals("onConnected", lastTo("Network"));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next change reports onDisconnected, which arrives off the
        // main thread, hence the polling loop.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(context.getMainLooper()).idle();
        for (int i = 0; i < 100 && !"onDisconnected".equals(lastTo("Network")); i++) {
            Thread.sleep(50);
        }
        assertEquals("onDisconnected", lastTo("Network"));

        UnityHelper.stopNetworkMonitor(context, "Network");
        // After stopping, a further change sends nothing within 200 ms.
        int sent = UnityPlayer.SENT.size();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(context.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(sent, UnityPlayer.SENT.size());
    }

    /**
     * getAllStartedServices counts every service started so far, so checks is a running total: 1
     * after the first change, 2 after the second.
     */
    private void changeConnectivityAndWaitForChecks(int checks) throws Exception {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(context.getMainLooper()).idle();
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size() < checks; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void twoChangesBeforeTheReplyLeaveNoReceiverForLaterReplies() throws Exception {
        UnityHelper.startNetworkMonitor(context, "Network");
        changeConnectivityAndWaitForChecks(1);
        // Both checks start before either runs, and running them yields a single onConnected.
        changeConnectivityAndWaitForChecks(2);
        AndroidHost.runStartedServices();
        assertEquals(List.of("onConnected"), AndroidHost.sentTo("Network"));

        // another caller's reachability reply is not the monitor's
        UnityHelper.checkVersion(context, "Menu");
        AndroidHost.runStartedServices();
        assertEquals("CheckVersionCompletedOk", lastTo("Menu"));
        assertEquals(List.of("onConnected"), AndroidHost.sentTo("Network"));
        UnityHelper.stopNetworkMonitor(context, "Network");
    }

    @Test
    public void resetBaseDirectoryMovesTheData() throws Exception {
        // An old base directory holding a group_1 data file, made current through the FileUtils
        // preference.
        File oldBase = new File(context.getFilesDir(), "old-base");
        File oldFile = new File(oldBase, "group_1/VirtoursData.json");
        oldFile.getParentFile().mkdirs();
        Files.write(oldFile.toPath(), new byte[]{'{', '}'});
        context.getSharedPreferences("VirtoursFileUtils", Context.MODE_PRIVATE).edit()
                .putString("baseDirectory", oldBase.getAbsolutePath()).commit();
        assertEquals(oldBase.getAbsolutePath(), UnityHelper.getBaseDirectory(context));

        // The reset runs in the background, so the loop waits for its reply.
        UnityHelper.resetBaseDirectory(context, "Reset");
        for (int i = 0; i < 100 && lastTo("Reset") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("ResetCompletedOk", lastTo("Reset"));
        String newBase = UnityHelper.getBaseDirectory(context);
        // The new base is the first external files directory, and the data file has moved with it.
        assertEquals(context.getExternalFilesDirs(null)[0].getAbsolutePath(), newBase);
        assertTrue(new File(newBase, "group_1/VirtoursData.json").exists());
    }

    @Test
    public void settingsAndInfoForUnity() throws Exception {
        assertEquals("1.0", UnityHelper.getApiVersionName(context));
        assertEquals("it.ikon.isonzoxr, v1.0.2 (22011200)", UnityHelper.getAppInfoString(context));
        // The backend URL is read from the "virtours.base_url" system property.
        assertEquals(System.getProperty("virtours.base_url"), UnityHelper.getBackendUrl(context));
        UnityHelper.setUrlConfigurationProfile(context, "MCY");
        UnityHelper.setProductClass(context, "controller");
        // reset sits between the setters and the reads, so the values below come from what the
        // setters stored.
        AndroidHost.reset();
        assertEquals("MCY", ClientData.getInstance(context).getUrlConfiguration().getProfileId());
        // The MCY profile has no data proxy URL.
        assertNull(ClientData.getInstance(context).getUrlConfiguration().getDataProxyUrl());
        assertEquals("controller", ClientData.getInstance(context).getProductClass());

        // a download-source priority that parses but is not a list resets to the defaults
        UnityHelper.setDownloadSourcePriority(context, "[\"CDN\"]");
        // The defaults are PROXY, CDN, BLOBSTORAGE, and they replace the CDN-only list set just
        // before.
        UnityHelper.setDownloadSourcePriority(context, "PROXY");
        assertArrayEquals(new DownloadSource[]{DownloadSource.PROXY, DownloadSource.CDN, DownloadSource.BLOBSTORAGE},
                ClientData.getInstance(context).getDownloadSourcePriority());

        // the local file server's stored name reads back as its source
        UnityHelper.setDownloadSourcePriority(context, "[\"LOCAL_FILE_SERVER\",\"CDN\"]");
        assertArrayEquals(new DownloadSource[]{DownloadSource.LOCAL_FILESERVER, DownloadSource.CDN},
                ClientData.getInstance(context).getDownloadSourcePriority());
    }

    @Test
    public void sendEmailAttachesTheFileThroughTheProvider() throws Exception {
        // sendEmail starts an activity, so it needs a real Activity rather than the application
        // context.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        File log = new File(context.getExternalFilesDir(null), "log.txt");
        Files.write(log.toPath(), new byte[]{1});
        UnityHelper.sendEmail(unity, "help@isonzoxr.example", "Log", "See the log", log.getAbsolutePath());
        Intent sent = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[]{"help@isonzoxr.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI from the provider, not as a file path.
        assertEquals("content", attachment.getScheme());
        assertEquals("it.ikon.isonzoxr.provider", attachment.getAuthority());

        // An unreadable path only shows a toast, which appears after the main looper idles, and
        // starts no activity.
        UnityHelper.sendEmail(unity, "help@isonzoxr.example", "Log", "See the log", "/no/such/file");
        shadowOf(context.getMainLooper()).idle();
        assertEquals("The attachment cannot be read", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unity).getNextStartedActivity());
    }
}
