/*
 * Covers the data calls of UnityHelper: synchronising tour data from the backend double and
 * downloading media through started services. setUp signs in as the visitor, so the data root is
 * that user's group folder. The sync helper pairs synchronizeData with runStartedServices, because
 * the work happens inside a started service. Replies are read per target name.
 * getPendingOperationsIndex exposes the download queue as a JSON object keyed by absolute file
 * path, which reads "{}" when nothing is queued.
 */
package world.juicy.virtours.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import support.AndroidHost;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;
import world.juicy.virtours.unityplugin.service.ClientData;

@RunWith(RobolectricTestRunner.class)
public class UnityHelperDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AndroidHost.signInAsVisitor(context);
    }

    private File dataRoot() throws Exception {
        return AndroidHost.dataRoot(context);
    }

    private void sync() throws Exception {
        UnityHelper.synchronizeData(context, "Sync");
        AndroidHost.runStartedServices();
    }

    @Test
    public void synchronizeDataWritesTheTourData() throws Exception {
        sync();
        assertEquals(List.of("SyncCompletedOk"), AndroidHost.sentTo("Sync"));
        // The synced file is byte-for-byte the stub, so the data is stored exactly as received.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/VirtoursData.json")),
                Files.readAllBytes(new File(dataRoot(), "VirtoursData.json").toPath()));
        // ClientData's main folder is rebuilt from the new data, with its six subfolders.
        assertEquals(6, ClientData.getInstance(context).getMainFolder().getSubfolders().size());
    }

    @Test
    public void synchronizeDataAsksToReauthenticateOn401() throws Exception {
        // refusingBackend answers with 401. Setting the base URL property and then switching to
        // the DEV profile sends the client to it, and the server is stopped in finally.
        HttpServer refusing = AndroidHost.refusingBackend();
        try {
            System.setProperty(UrlConfiguration.BASE_URL_PROPERTY, "http://127.0.0.1:" + refusing.getAddress().getPort());
            UnityHelper.setUrlConfigurationProfile(context, "DEV");
            sync();
        } finally {
            refusing.stop(0);
        }
        // A 401 produces a reauthentication request, not a plain failure.
        assertEquals(List.of("SyncReauthenticationNeeded"), AndroidHost.sentTo("Sync"));
    }

    @Test
    public void downloadTourPutsItsMediaInPlace() throws Exception {
        sync();
        UnityHelper.downloadTour(context, "sasaki-belvedere", "Download");
        AndroidHost.runStartedServices();

        List<String> replies = AndroidHost.sentTo("Download");
        // Progress replies such as DownloadUpdateGlobal come first; completion is the last one.
        assertEquals("DownloadCompletedOk", replies.get(replies.size() - 1));
        assertTrue(replies.contains("DownloadUpdateGlobal"));
        for (String name : new String[]{"sasaki-belvedere_thumb.png", "sasaki-belvedere_pano.png", "sasaki-belvedere_tip1.png"}) {
            File file = new File(dataRoot(), "tours/sasaki-belvedere/" + name);
            assertArrayEquals(name, Files.readAllBytes(Paths.get("stubs/data/tours/sasaki-belvedere/" + name)), Files.readAllBytes(file.toPath()));
        }
        // Once the download completes, the queue is empty.
        assertEquals("{}", UnityHelper.getPendingOperationsIndex(context));

        // With CDN as the only source, the panorama of another tour still arrives.
        UnityHelper.setDownloadSourcePriority(context, "[\"CDN\"]");
        UnityHelper.downloadTour(context, "cona-foce", "Download");
        AndroidHost.runStartedServices();
        assertTrue(new File(dataRoot(), "tours/cona-foce/cona-foce_pano.png").exists());

        UnityHelper.downloadTour(context, "no-such-tour", "Download");
        AndroidHost.runStartedServices();
        // An unknown tour id ends in a failure reply.
        assertEquals("DownloadCompletedFail", AndroidHost.sentTo("Download").get(AndroidHost.sentTo("Download").size() - 1));
    }

    @Test
    public void thumbnailsThenPendingOperationsThenEverything() throws Exception {
        sync();
        // Only thumbnails are fetched, so the panorama of the same tour is still missing.
        UnityHelper.downloadAllThumbnails(context, "Thumbs");
        AndroidHost.runStartedServices();
        assertTrue(new File(dataRoot(), "tours/cona-foce/cona-foce_thumb.png").exists());
        assertFalse(new File(dataRoot(), "tours/cona-foce/cona-foce_pano.png").exists());

        // downloadAll only queues the work here, since no services have run yet. The thumbnail
        // already on disk is not queued again.
        UnityHelper.downloadAll(context, "All");
        JSONObject pending = new JSONObject(UnityHelper.getPendingOperationsIndex(context));
        assertTrue(pending.has(new File(dataRoot(), "tours/cona-foce/cona-foce_pano.png").getAbsolutePath()));
        assertFalse(pending.has(new File(dataRoot(), "tours/cona-foce/cona-foce_thumb.png").getAbsolutePath()));
        // Stopping empties the queue before the services run, so running them afterwards fetches
        // nothing.
        UnityHelper.stopAllDownloads(context);
        assertEquals("{}", UnityHelper.getPendingOperationsIndex(context));
        AndroidHost.runStartedServices();
        assertFalse(new File(dataRoot(), "tours/cona-foce/cona-foce_pano.png").exists());

        // The listener registered under "All" receives the final completion reply checked at the
        // end.
        UnityHelper.startBackgroundDownloadListener(context, true, "All");
        UnityHelper.downloadAll(context, "All");
        // Pausing keeps the queued operations, which startPendingDownloads then resumes to
        // completion, including another tour's audio.
        UnityHelper.pauseDownloads(context);
        assertTrue(new JSONObject(UnityHelper.getPendingOperationsIndex(context)).length() > 0);
        UnityHelper.startPendingDownloads(context, true, "All");
        AndroidHost.runStartedServices();
        assertTrue(new File(dataRoot(), "tours/cona-foce/cona-foce_pano.png").exists());
        assertTrue(new File(dataRoot(), "tours/isonzo-guado/isonzo-guado_audio.wav").exists());
        assertEquals("{}", UnityHelper.getPendingOperationsIndex(context));
        assertEquals("DownloadCompletedOk", AndroidHost.sentTo("All").get(AndroidHost.sentTo("All").size() - 1));
    }
}
