/*
 * Runs the HTTPS file server service under Robolectric and fetches its files over a real loopback
 * socket. Each test builds the service from the start intent for the "shared" data folder. It then
 * moves the service through create and start, and only after start does it send requests. The get
 * helper trusts the server through the same SSL context the app builds, so a request only succeeds
 * if the service serves with that context. The controller field is shared with tearDown, which
 * destroys whatever service a test built.
 */
package world.juicy.virtours.httpserver.service;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import world.juicy.virtours.httpserver.utils.SSLUtils;
import world.juicy.virtours.sync.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class FileServerServiceTest {

    /**
     * The Robolectric application context; the data paths, preferences and SSL context below are
     * all derived from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<FileServerService> controller;

    @After
    public void tearDown() {
        // Null when a test failed before building the service; destroying it stops the server, so
        // the fixed port can be bound again by the next test.
        if (controller != null) controller.destroy();
    }

    /**
     * Only builds the request; nothing is sent until getResponseCode or getInputStream is called.
     * The 5000 ms timeouts keep a server that never answers from hanging the test.
     */
    private HttpsURLConnection get(String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + FileServerService.PORT_NUMBER + path).openConnection();
        // The client uses the file server's own SSL context, so the server's certificate is
        // accepted without any system trust entry.
        connection.setSSLSocketFactory(SSLUtils.getFileServerSSLContext(context).getSocketFactory());
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    @Test
    public void servesFilesOfTheDataFolderOverHttps() throws Exception {
        File tourFolder = new File(new FileUtils(context, "shared").getDataRootDirectory(), "tours/7");
        tourFolder.mkdirs();
        // outside.txt sits in the base directory, one level above the served data root, so the
        // last request can check that "/../" cannot reach it.
        Files.write(new File(FileUtils.getBaseDirectoryPath(context), "outside.txt").toPath(), new byte[]{1});
        Files.write(new File(tourFolder, "text.txt").toPath(), "hello from the tour".getBytes(StandardCharsets.UTF_8));

        // create and then startCommand(0, 1), the order the system uses; the requests follow at
        // once, so the server must be listening when startCommand returns.
        controller = Robolectric.buildService(FileServerService.class,
                FileServerService.getStartFileServerIntent(context, "shared")).create().startCommand(0, 1);

        HttpsURLConnection found = get("/tours/7/text.txt");
        assertEquals(200, found.getResponseCode());
        try (InputStream in = found.getInputStream()) {
            assertEquals("hello from the tour", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(404, get("/tours/7/missing.txt").getResponseCode());
        // A directory path gets 404 rather than a listing.
        assertEquals(404, get("/tours/7").getResponseCode());
        assertEquals(404, get("/../outside.txt").getResponseCode());
    }

    @Test
    public void servesTheDataFolderThatCouldNotBeMadeWhenTheServiceWasCreated() throws Exception {
        // the storage of the data folders is not there yet when the service is created
        File storage = new File(context.getFilesDir(), "storage");
        // A plain file named storage blocks the base directory set below from being created while
        // the service is created.
        Files.write(storage.toPath(), new byte[]{1});
        // FileUtils reads the base directory from this preference, so pointing it beneath the
        // blocking file makes the data root impossible to create at create() time.
        context.getSharedPreferences("VirtoursFileUtils", Context.MODE_PRIVATE).edit()
                .putString("baseDirectory", new File(storage, "base").getAbsolutePath()).commit();
        controller = Robolectric.buildService(FileServerService.class,
                FileServerService.getStartFileServerIntent(context, "shared")).create();

        // The blocker is removed and the tour written before startCommand, so the 200 shows that
        // starting resolves the data folder again instead of keeping what create() found.
        storage.delete();
        File tourFolder = new File(new FileUtils(context, "shared").getDataRootDirectory(), "tours/7");
        tourFolder.mkdirs();
        Files.write(new File(tourFolder, "text.txt").toPath(), "hello from the tour".getBytes(StandardCharsets.UTF_8));
        controller.startCommand(0, 1);

        assertEquals(200, get("/tours/7/text.txt").getResponseCode());
    }

    @Test
    public void aRestartAfterAKillGetsTheStartIntentBack() {
        Intent start = FileServerService.getStartFileServerIntent(context, "shared");
        controller = Robolectric.buildService(FileServerService.class, start).create();
        // START_REDELIVER_INTENT makes the system restart a killed service with the same intent,
        // so it still knows which data folder to serve.
        assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(start, 0, 1));
    }
}
