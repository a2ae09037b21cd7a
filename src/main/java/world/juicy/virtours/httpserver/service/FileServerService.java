/*
 * Runs an HTTPS server on a fixed local port as a foreground service, answering GET requests with
 * files from a data directory. Callers build start and stop intents with the static helpers. A
 * start intent names the directory and whether to sniff content types; the service then sets up
 * TLS, starts listening and shows an ongoing notification with a stop action. Each request path is
 * resolved against the data root and checked by canonical path to stay inside it, then the file is
 * sent with 200 or the request gets a 404. A failed start, a stop or an unknown action stops the
 * server and the service.
 */
package world.juicy.virtours.httpserver.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.j256.simplemagic.ContentInfo;
import com.j256.simplemagic.ContentInfoUtil;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLContext;

import world.juicy.virtours.httpserver.R;
import world.juicy.virtours.httpserver.utils.SSLUtils;
import world.juicy.virtours.sync.utils.FileUtils;

public class FileServerService extends Service {

    private static final String TAG = "Webserver";
    public static final String ACTION_START
            = "world.juicy.virtours.httpserver.service.FileServerService.Action.START";
    public static final String ACTION_STOP
            = "world.juicy.virtours.httpserver.service.FileServerService.Action.STOP";
    public static final String EXTRA_DATA_DIRECTORY_NAME
            = "world.juicy.virtours.httpserver.service.FileServerService.Extra.DATA_DIRECTORY_NAME";
    public static final String EXTRA_DETECT_RESPONSE_MIMETYPE
            = "world.juicy.virtours.httpserver.service.FileServerService.Extra.DETECT_RESPONSE_MIMETYPE";

    /**
     * Also used as the foreground notification id.
     */
    public static final int PORT_NUMBER = 56877;
    
    /**
     * True sniffs file content with the simplemagic library, while false uses the server's lookup
     * on the file path. Each start intent replaces this value.
     */
    private boolean detectResponseMimetype = true;

    public static Intent getStartFileServerIntent(final Context context, final String dataDirectoryName) {
        return getStartFileServerIntent(context, dataDirectoryName, true);
    }

    /**
     * The detect flag is stored under EXTRA_DETECT_RESPONSE_MIMETYPE, and the two-argument
     * overload passes true.
     */
    public static Intent getStartFileServerIntent(final Context context, final String dataDirectoryName, final boolean detect) {
        final Intent intent = new Intent(context, FileServerService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_DATA_DIRECTORY_NAME, dataDirectoryName);
        intent.putExtra(EXTRA_DETECT_RESPONSE_MIMETYPE, detect);
        return intent;
    }

    public static Intent getStopFileServerIntent(final Context context) {
        final Intent intent = new Intent(context, FileServerService.class);
        intent.setAction(ACTION_STOP);
        return intent;
    }

    private FileUtils fileUtils;
    private AsyncHttpServer server;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
            this.fileUtils = new FileUtils(this);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.e(TAG, "FileUtils init failure: " + e.getLocalizedMessage());
            // The server is still created: START brings its own data directory and replaces
            // fileUtils before the server listens.
        }

        server = new AsyncHttpServer();

        // The pattern matches every GET path, so this one handler serves the whole tree.
        server.get("/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String filePath = request.getPath();
                Log.d(TAG, filePath);
                final File dataRoot = fileUtils.getDataRootDirectory();
                // The raw request path is appended to the data root, so a path such as /../x
                // points outside it until the canonical check below rejects it.
                final File requestedFile = new File(fileUtils.getDataRootDirectory(), filePath);

                boolean insideDataRoot;
                try {
                    // If a canonical path cannot be computed, the request is treated as outside
                    // the root and gets a 404.
                    insideDataRoot = isInsideDirectory(dataRoot, requestedFile);
                } catch (IOException e) {
                    insideDataRoot = false;
                }

                // Directories, missing files and paths outside the root all fall through to the
                // 404 branch.
                if (insideDataRoot && requestedFile.exists() && requestedFile.isFile()) {
                    String contentType;
                    if (detectResponseMimetype) {
                        // Using j256 lib for mimetype detection
                        contentType = getMimeType(requestedFile);
                    } else {
                        contentType = AsyncHttpServer.getContentType(requestedFile.getAbsolutePath());
                    }
                    
                    final Headers headers = response.getHeaders();
                    headers.set("Accept-Ranges", "bytes");
                    // A null type, from no sniff match or a read error, leaves the header unset.
                    if (contentType != null) headers.set("Content-Type", contentType);
                    
                    response.code(200);
                    response.sendFile(requestedFile);
                } else {
                    Log.w(TAG, "Requested non-exixtent file on local file server: " + filePath + "(" + requestedFile.getAbsolutePath() + ")");
                    response.code(404);
                    response.end();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        // A null action counts as a start, so an intent without an action still launches the
        // server.
        if (action == null || action.equals(ACTION_START)) {
            // When the extra is missing, content sniffing stays on.
            detectResponseMimetype = intent.getBooleanExtra(EXTRA_DETECT_RESPONSE_MIMETYPE, true);
            try {
                final String dataDirectoryName = intent.getStringExtra(EXTRA_DATA_DIRECTORY_NAME);
                // A missing or unusable directory throws here, before the server listens.
                fileUtils = new FileUtils(this, dataDirectoryName);

                final SSLContext sslContext = SSLUtils.getFileServerSSLContext(this);
                // A failure while building the TLS context from SSLUtils is caught below and stops
                // the service.
                server.listenSecure(PORT_NUMBER, sslContext);

                // Send notification
                final PendingIntent stopIntent = PendingIntent.getService(this, 0, getStopFileServerIntent(this), PendingIntent.FLAG_CANCEL_CURRENT);
                // FLAG_CANCEL_CURRENT drops any earlier pending stop intent and builds a new one,
                // so the notification button delivers ACTION_STOP back to this service.
                final NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(R.drawable.ic_action_stop, getString(R.string.action_stop), stopIntent).build();
                final Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.notification_title))
                        .setContentText(getString(R.string.notification_text))
                        .setSmallIcon(R.drawable.ic_stat_server)
                        .setOngoing(true)
                        .addAction(stopAction)
                        .build();
                // Foreground status, together with the ongoing notification, keeps the running
                // server from being treated as a background service.
                startForeground(PORT_NUMBER, notification);

                // START_REDELIVER_INTENT asks the system to restart the service if it is killed
                // while serving, with this intent again, so it serves the same directory.
                return Service.START_REDELIVER_INTENT;
            } catch (SSLUtils.SSLContextInitException e) {
                Log.e(TAG, "Failed SSL init: " + e.getLocalizedMessage());
                // Failure paths return START_NOT_STICKY so the system does not restart a service
                // that could not start.
                stopServer();
                return Service.START_NOT_STICKY;
            } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
                Log.e(TAG, "FileUtils init failure: " + e.getLocalizedMessage());
                stopServer();
                return Service.START_NOT_STICKY;
            }
        } else if (action.equals(ACTION_STOP)) {
            stopServer();
            return Service.START_NOT_STICKY;
        } else {
            Log.w(TAG, "Unknown action");
            stopServer();
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    /*
     * Auto detecting mimetype
     */
     
    private static boolean isInsideDirectory(final File directory, final File file) throws IOException {
        // Canonical paths resolve .. segments and symbolic links before the comparison.
        final String base = directory.getCanonicalPath();
        final String path = file.getCanonicalPath();
        // The trailing separator keeps sibling names out: with base /data/root, the path
        // /data/root2/x fails the prefix /data/root/, while /data/root/a/x passes.
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    private static String getMimeType(final File requestedFile) {
        try {
            final ContentInfo info = new ContentInfoUtil().findMatch(requestedFile);
            // When no signature matches, the result is null, and an IOException also gives null,
            // so the Content-Type header is left unset.
            return info != null ? info.getMimeType() : null;

        } catch (IOException e) {
            return null;
        }
    }
    
    /*
     * HTTP Server
     */
    
    private void stopServer() {
        // The server is null only before onCreate has run.
        if (server != null) {
            server.stop();
        }
        // Removes the ongoing notification together with foreground status, then ends the service.
        stopForeground(true);
        stopSelf();
    }
}
