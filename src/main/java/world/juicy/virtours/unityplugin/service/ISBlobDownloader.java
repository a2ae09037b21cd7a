/*
 * Downloads pending blob operations into the local data directory, trying one source after another
 * until one succeeds. The public doDownload builds a queue whose head is always the local file
 * server, followed by the configured priority list. Two private overloads then recurse: one polls
 * the next source, and the other tries that source and falls back to polling on any failure. A
 * successful body is streamed through a progress wrapper into a temporary file and then moved into
 * place. The in-flight call and its session tag are shared under a lock, so a cancellation request
 * or a data-file-update broadcast can stop it, and progress callbacks become intents plus an
 * ongoing notification.
 */
package world.juicy.virtours.unityplugin.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import world.juicy.virtours.httpserver.utils.SSLUtils;
import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.service.AbstractBlobIntentService;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.service.progress.ProgressResponseBody;
import world.juicy.virtours.sync.utils.CryptoUtils;
import world.juicy.virtours.sync.utils.FileSyncUtils;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.sync.utils.LogUtils;
import world.juicy.virtours.unityplugin.R;
import world.juicy.virtours.unityplugin.config.DownloadSource;

public class ISBlobDownloader extends AbstractBlobIntentService
    implements AbstractBlobIntentService.BytesAwareProgressListenerImplementor {

  /**
   * Local broadcast action registered in onCreate; receiving it runs onDataFileUpdated.
   */
  static final String ACTION_BLOBSYNC_DATAFILE_UPDATED =
      "world.juicy.virtours.unityplugin.service.action.datafile_updated";
  static final String ACTIONRESULT_BLOBSYNC_INDEX = "world.juicy.virtours.unityplugin.service"
      + ".actionresult.blobSyncIndex";
  static final String ACTIONRESULT_BLOBSYNC_FILE_COMPLETED = "world.juicy.virtours.unityplugin"
      + ".service.actionresult.blobSyncFileCompleted";

  public static final String EXTRA_INDEX = "world.juicy.virtours.unityplugin.service.extra"
      + ".message";
  /**
   * One fixed id for notify and cancel, so each progress update replaces the same notification and
   * dismissal removes it.
   */
  private static final int NOTIFICATION_ID = 80;
  /**
   * Static lock that keeps currentCall and currentCallSessionTag consistent as a pair between the
   * download thread and cancellation requests.
   */
  private static final Object OPERATION_LOCK = new Object();
  private final BroadcastReceiver dataFileUpdatedBroadcastReceiver = new BroadcastReceiver() {
    @Override public void onReceive(final Context context, final Intent intent) {
      onDataFileUpdated();
    }
  };
  private static final String CONTAINER_NAME_COMMON = "common";
  private static final String CONTAINER_NAME_FOLDERS = "folders";
  private static final String CONTAINER_NAME_TOURS = "tours";
  private static final String BLOBSTORAGE_URL_TEMPLATE = "https://%s.blob.core.windows.net";
  /**
   * Passed as the byte threshold to the progress listener created in onCreate.
   */
  private static final long NOTIFY_AFTER_BYTES = 100 * 1024; //100KB

  private AbstractBlobIntentService.BytesAwareProgressListener progressListener;
  /**
   * Set only while the public doDownload runs; onDataFileUpdated reads it from the broadcast
   * receiver.
   */
  private BlobOperation currentOperation;
  private Call currentCall;
  private String currentCallSessionTag;
  private HttpUrl baseUrl;
  private OkHttpClient httpClient;
  private OkHttpClient fileServerHttpClient;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  public ISBlobDownloader() {
    super(ISBlobDownloader.class.getSimpleName());
  }

  @Override public void onCreate() {
    // Redelivery is taken from a resource flag and set before super.onCreate.
    setIntentRedelivery(getResources().getBoolean(R.bool.restart_download_on_termination));
    super.onCreate();
    LocalBroadcastManager.getInstance(ISBlobDownloader.this)
        .registerReceiver(dataFileUpdatedBroadcastReceiver,
            new IntentFilter(ACTION_BLOBSYNC_DATAFILE_UPDATED));
    this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    progressListener = new BytesAwareProgressListener(ISBlobDownloader.this, NOTIFY_AFTER_BYTES);
    try {
      // The file server client gets its own SSL context; if that cannot be built, the client stays
      // null and createFileServerRequestUrl returns null, so the local source is skipped.
      SSLContext serverSslContext = SSLUtils.getFileServerSSLContext(this);
      SSLSocketFactory sslSocketFactory = serverSslContext.getSocketFactory();
      fileServerHttpClient = new OkHttpClient();
      fileServerHttpClient.setSslSocketFactory(sslSocketFactory);
      fileServerHttpClient.setHostnameVerifier(new HostnameVerifier() {
        @Override public boolean verify(final String hostname, final SSLSession session) {
          // The file server URL is read on each handshake, so a changed URL applies without
          // rebuilding the client; with no URL configured, every host is rejected.
          String fileServerUrl =
              ClientData.getInstance(ISBlobDownloader.this).getFileServerUrl();
          if (fileServerUrl != null) {
            return HttpUrl.parse(fileServerUrl).host().equals(hostname);
          }
          return false;
        }
      });
    } catch (SSLUtils.SSLContextInitException e) {
      fileServerHttpClient = null;
      Log.e("Webclient", "Broken ssl. Lan server disabled");
    }
    httpClient = new OkHttpClient();
    // HttpUrl.parse yields null for an unparseable proxy URL; createRequestUrl then returns null
    // for PROXY and that source is skipped.
    baseUrl =
        HttpUrl.parse(ClientData.getInstance(this).getUrlConfiguration().getBlobProxyUrl());
  }

  @Override public void onDestroy() {
    // Any IllegalArgumentException from unregistering is ignored so that super.onDestroy still
    // runs.
    try {
      LocalBroadcastManager.getInstance(ISBlobDownloader.this)
          .unregisterReceiver(dataFileUpdatedBroadcastReceiver);
    } catch (IllegalArgumentException e) {
      //ignore
    }
    super.onDestroy();
  }

  @Override protected List<BlobOperation> retrieveBlobOperations() {
    return ClientData.getInstance(this).getPendingBlobOperations();
  }

  @Override protected List<String> retrieveActiveBlobPaths() {
    Folder mainFolder = ClientData.getInstance(this).getMainFolder();
    return getFileUtils().getDataFilesListing(mainFolder);
  }

  @Override protected String getBlobOperationsRetrievalErrorMessage() {
    return getString(R.string.blobsync_error);
  }

  @Override protected void setTotalBytesProgressLength(final long totalLength, final int index,
      String sessionTag) {
    progressListener.setTotalLength(totalLength, index, sessionTag);
  }

  @Override protected long getTotalBytesProgressLength() {
    return progressListener.getTotalLength();
  }

  @Override protected void onBeforeBlobSync(final List<BlobOperation> operations,
      String sessionTag) {
    Bundle downloadIndex;
    try {
      // If the data directory is missing, an empty index is still broadcast, so listeners receive
      // an index for every session.
      downloadIndex = BlobOperationUtils.getDownloadIndex(getFileUtils(), operations);
    } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
      downloadIndex = new Bundle();
    }
    UnityIntentServiceFactory.blobSyncUpdateIndex(ISBlobDownloader.this, downloadIndex, sessionTag);
  }

  @Override protected boolean doDelete(final BlobOperation operation, String sessionTag) {
    //this class doesn't handle deletion.
    return true;
  }

  @Override protected boolean doInsert(final BlobOperation operation, final boolean retry,
      String sessionTag) {
    //this class doesn't handle insertion.
    return true;
  }

  @Override protected boolean doDownload(final BlobOperation operation, String sessionTag) {
    boolean result = false;
    this.currentOperation = operation;
    try {
      DownloadSource[] downloadSourcePriority =
          ClientData.getInstance(ISBlobDownloader.this).getDownloadSourcePriority();
      Queue<DownloadSource> remainingDownloadSources = new ArrayDeque<DownloadSource>();
      // The file server leads the queue whatever the priority says. For example, priority [CDN,
      // PROXY] gives the queue LOCAL_FILESERVER, CDN, PROXY. If the priority list also contains
      // LOCAL_FILESERVER, it is tried twice.
      remainingDownloadSources.add(DownloadSource.LOCAL_FILESERVER);
      remainingDownloadSources.addAll(Arrays.asList(downloadSourcePriority));

      final String destinationPath =
          BlobOperationUtils.getDestinationPath(getFileUtils(), operation);
      // An existing destination file counts as done: progress is reported with the estimated size
      // as both finished and total, and no request is made.
      if (new File(destinationPath).exists()) {
        //we either found another operation with the same paths or someone else put a file there.
        LogUtils.d(ISBlobDownloader.class.getSimpleName(),
            "File for blob " + operation.getBlobName() + " magically appeared on filesystem");
        progressListener.update(operation.getId(), destinationPath, operation.getEstimatedSize(),
            operation.getEstimatedSize(), true);
        return true;
      }
      result = doDownload(operation, sessionTag, destinationPath, remainingDownloadSources, false);
    } catch (IOException | IllegalStateException | GeneralSecurityException
        | FileUtils.VirtoursDirectoryNotFoundException e) {
      // Reached only by exceptions that escape the source chain, such as a failure resolving the
      // destination path. The operation then returns false, and the finally block clears
      // currentOperation.
      LogUtils.e(ISBlobDownloader.class.getSimpleName(), "Error downloading blob "
          + operation.getBlobName() + " - " + e.getLocalizedMessage(), e);
    } finally {
      this.currentOperation = null;
    }
    return result;
  }

  private boolean doDownload(final BlobOperation operation, final String sessionTag,
      final String destinationPath, final Queue<DownloadSource> remainingDownloadSources,
      final boolean legacyBugTest)
      throws GeneralSecurityException, IOException, FileUtils.VirtoursDirectoryNotFoundException {
    // Each call consumes one source, so the recursion depth is bounded by the queue length plus
    // the single legacy file-server retry.
    DownloadSource currentDownloadSource = remainingDownloadSources.poll();
    if (currentDownloadSource != null) {
      return doDownload(operation, sessionTag, destinationPath, currentDownloadSource,
          remainingDownloadSources, legacyBugTest);
    } else {
      LogUtils.e(ISBlobDownloader.class.getSimpleName(), "Queue finished without successful "
          + "downloads for blob" + operation.getBlobName());
      return false;
    }
  }

  private boolean doDownload(final BlobOperation operation, final String sessionTag,
      final String destinationPath, final DownloadSource downloadSource,
      final Queue<DownloadSource> remainingDownloadSources, final boolean legacyBugTest)
      throws GeneralSecurityException, IOException, FileUtils.VirtoursDirectoryNotFoundException {
    LogUtils.i(ISBlobDownloader.class.getSimpleName(), "Trying download of blob "
        + operation.getBlobName() + " on " + downloadSource.getValue());
    // Checked before every attempt, so a cancelled session ends the chain with false instead of
    // moving on to the next source.
    if (isCancellationRequested(sessionTag)) {
      return false;
    }
    switch (downloadSource) {
      case LOCAL_FILESERVER:
        Response response = null;
        // legacyBugTest switches to the alternate destination-path form when building the file
        // server URL.
        HttpUrl requestUrl = createFileServerRequestUrl(operation, legacyBugTest);
        if (requestUrl != null) {
          try {
            Request request = new Request.Builder().url(requestUrl).get().build();
            // The call and its tag are published together before execute, so
            // onServiceCancellationRequest can cancel it. Execute runs outside the lock, so cancel
            // is not blocked while the transfer runs.
            synchronized (OPERATION_LOCK) {
              currentCallSessionTag = sessionTag;
              currentCall = fileServerHttpClient.newCall(request);
            }
            response = currentCall.execute();
            if (response.isSuccessful()) {
              // A 2xx response whose save or move fails still falls through to the next source.
              if (processSuccessfulResponse(operation, destinationPath, response)) {
                UnityIntentServiceFactory.blobSyncFileCompleted(this, destinationPath, sessionTag);
                return true;
              }
              return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources,
                  false);
            } else if (response.code() == 404) {
              response.body().close();
              // Nulled after closing so that the catch block does not close the body a second
              // time.
              response = null;
              if (operation.isVideoBlob() && !legacyBugTest) {
                Log.w(ISBlobDownloader.class.getSimpleName(), "Not found on file server (at "
                    + requestUrl
                    + "), retrying on file server with old style video filename");
                return doDownload(operation, sessionTag, destinationPath, downloadSource,
                    remainingDownloadSources, true);
              } else {
                Log.w(ISBlobDownloader.class.getSimpleName(), "Not found on file server (at "
                    + requestUrl
                    + "), retrying on remote sources");
                return doDownload(operation, sessionTag, destinationPath,
                    remainingDownloadSources, false);
              }
            } else {
              response.body().close();
              return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources,
                  false);
            }
          } catch (GeneralSecurityException | IOException e) {
            if (response != null) {
              response.body().close();
            }
            Log.w(ISBlobDownloader.class.getSimpleName(), "Exception trying on file server (at "
                + requestUrl + "), retrying on remote sources - "
                + e.getLocalizedMessage());
            return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources,
                false);
          } finally {
            // Fallback recursion runs inside the try, so a nested attempt sets and clears its own
            // call before this block clears the fields again.
            synchronized (OPERATION_LOCK) {
              currentCall = null;
              currentCallSessionTag = null;
            }
          }
        }
        // Reached when createFileServerRequestUrl returned null, because no file server URL is
        // configured or its client could not be built.
        return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources, false);
      case PROXY:
      case CDN:
      case BLOBSTORAGE:
        // A null URL, for example with no proxy base or no CDN URL configured, skips this source.
        requestUrl = createRequestUrl(operation, downloadSource);
        if (requestUrl != null) {
          try {
            Request request = new Request.Builder().url(requestUrl).get().build();
            synchronized (OPERATION_LOCK) {
              currentCall = httpClient.newCall(request);
              currentCallSessionTag = sessionTag;
            }
            response = currentCall.execute();
            if (response.isSuccessful()) {
              if (processSuccessfulResponse(operation, destinationPath, response)) {
                UnityIntentServiceFactory.blobSyncFileCompleted(this, destinationPath, sessionTag);
                return true;
              } else {
                return doDownload(operation, sessionTag, destinationPath,
                    remainingDownloadSources,
                    false);
              }
            } else {
              response.body().close();
              return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources,
                  false);
            }
          } catch (Exception e) {
            LogUtils.e(ISBlobDownloader.class.getSimpleName(), "Error downloading blob "
                + operation.getBlobName() + " from " + requestUrl + " - "
                + e.getLocalizedMessage(), e);
            return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources,
                false);
          } finally {
            synchronized (OPERATION_LOCK) {
              currentCall = null;
              currentCallSessionTag = null;
            }
          }
        } else {
          return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources,
              false);
        }
      default:
        LogUtils.e(ISBlobDownloader.class.getSimpleName(),
            "Unhandled download source: " + downloadSource.getValue());
        return doDownload(operation, sessionTag, destinationPath, remainingDownloadSources,
            false);
    }
  }

  /**
   * Writes into a temporary file beside the destination, so the destination path appears only
   * through moveFile. The finally block deletes any temporary file still at its path on every
   * outcome. Returns false after a failed move or an IOException.
   */
  protected final boolean processSuccessfulResponse(BlobOperation operation,
      String destinationPath, Response response) throws IOException {
    File destinationFile = new File(destinationPath);
    File temporaryFile = null;
    try (ProgressResponseBody responseBody = new ProgressResponseBody(operation.getBlobName(),
        destinationPath, response.body(), progressListener)) {
      temporaryFile =
          File.createTempFile(".download", null, destinationFile.getParentFile());
      FileSyncUtils.saveFile(responseBody.source(), temporaryFile);
      if (FileSyncUtils.moveFile(temporaryFile, destinationFile)) {
        return true;
      } else {
        LogUtils.e(ISBlobDownloader.class.getSimpleName(), "Error while downloading blob "
            + operation.getBlobName() + " - rename to destination path failed");
      }
    } catch (IOException e) {
      LogUtils.e(ISBlobDownloader.class.getSimpleName(), "Error while downloading blob "
          + operation.getBlobName() + " - " + e.getLocalizedMessage(), e);
      destinationFile.delete();
    } finally {
      Log.d(ISBlobDownloader.class.getSimpleName(), "Finally block reached.");
      if (temporaryFile != null) {
        Log.d(ISBlobDownloader.class.getSimpleName(), "Deleting " + temporaryFile.getAbsolutePath());
        temporaryFile.delete();
      }
    }
    return false;
  }

  /**
   * Removes the finished operation from the pending list held by ClientData; the boolean result is
   * returned to the base class.
   */
  @Override protected boolean onBlobOperationCompleted(final String operationId) {
    return ClientData.getInstance(this).removeBlobOperation(operationId);
  }

  @Override protected void onServiceCancellationRequest(final String sessionTag) {
    super.onServiceCancellationRequest(sessionTag);
    synchronized (OPERATION_LOCK) {
      // Cancels only when the running call's own session has been cancelled, so a cancellation for
      // another session leaves the transfer running.
      if (currentCall != null && isCancellationRequested(currentCallSessionTag)) {
        currentCall.cancel();
      }
    }
  }

  @Override protected boolean useBytesProgressIfAvailable() {
    return true;
  }

  protected void onDataFileUpdated() {
    //data file changed: request full cancellation and stop the running call if its blob is no longer active
    setFullCancellationRequested(true);
    // Local copy, because the download thread can clear the field while this runs.
    BlobOperation checkedOperation = currentOperation;
    if (checkedOperation != null) {
      List<String> activePaths = retrieveActiveBlobPaths();
      // If the current blob is no longer among the active data paths, its call is cancelled. The
      // resulting IOException sends doDownload on to the next source.
      if (!findOperation(checkedOperation, activePaths)) {
        Call runningCall = currentCall;
        if (runningCall != null) {
          runningCall.cancel();
        }
      }
    }
  }

  private HttpUrl createFileServerRequestUrl(BlobOperation operation, boolean legacyBugTest)
      throws FileUtils.VirtoursDirectoryNotFoundException {
    String fileServerUrl = ClientData.getInstance(this).getFileServerUrl();
    if (fileServerHttpClient == null || fileServerUrl == null) {
      return null;
    }
    File dataRootDirectory = getFileUtils().getDataRootDirectory();
    String defaultDestinationPath =
        BlobOperationUtils.getDestinationPath(getFileUtils(), operation, legacyBugTest);
    // The destination path is made relative by removing the data-root prefix, split on "/", and
    // each piece is added as an already-encoded segment. For example, a root of /d and a
    // destination of /d/tours/t1/a.jpg give the pieces tours, t1 and a.jpg after the file server
    // root.
    String relativePathFromRoot =
        defaultDestinationPath.replace(dataRootDirectory.getAbsolutePath(), "");
    String[] relativePathSegments = relativePathFromRoot.split("/");
    HttpUrl localDataServerRoot = HttpUrl.parse(fileServerUrl);
    HttpUrl.Builder urlBuilder = localDataServerRoot.newBuilder();
    for (String pathSegment : relativePathSegments) {
      urlBuilder.addEncodedPathSegment(pathSegment);
    }
    return urlBuilder.build();
  }

  private HttpUrl createRequestUrl(BlobOperation operation, DownloadSource downloadSource)
      throws IllegalStateException, GeneralSecurityException {
    String commonId = null, operationId = null;
    String containerId = null;

    ClientData clientDataCache = ClientData.getInstance(ISBlobDownloader.this);
    // Chooses the container and blob path. No tour and no common type gives folders/<blobName>. A
    // common type without a tour gives common/<commonId>/<type>/<blobName>. A tour id, even
    // alongside a common type, gives tours/<tourId>/<blobName>.
    if (operation.getTourId() == null && operation.getCommonType() == null) {
      //blob from main/user folder
      containerId = CONTAINER_NAME_FOLDERS;
      operationId = operation.getBlobName();
    } else {
      if (operation.getTourId() == null) {
        //blob from common type
        containerId = CONTAINER_NAME_COMMON;
        commonId = clientDataCache.getCommonId();
        operationId = commonId + "/" + operation.getCommonType().getValue() + "/" + operation
            .getBlobName();
      } else {
        //blob from tour
        containerId = CONTAINER_NAME_TOURS;
        operationId = operation.getTourId() + "/" + operation.getBlobName();
      }
    }

    String storageAccount =
        ClientData.getInstance(this).getUrlConfiguration().getBlobStorageConnectionAccountName();
    switch (downloadSource) {
      case PROXY:
        if (baseUrl == null) {
          return null;
        }
        String authToken = createAuthToken(storageAccount, containerId, operationId,
            getString(R.string.crypto_passphrase));
        // Makes the token URL-safe by replacing + with - and / with _, so a+b/c becomes a-b_c.
        authToken = authToken.replace("+", "-").replace("/", "_");
        return baseUrl.newBuilder().addEncodedQueryParameter("authtoken", authToken).build();
      case CDN:
        String baseCdnUrl = clientDataCache.getUrlConfiguration().getCdnUrl();
        if (baseCdnUrl == null) {
          return null;
        }
        // CDN and BLOBSTORAGE share one path layout: container, then the operationId pieces. For
        // example, tours with T1/img.jpg becomes <base>/tours/T1/img.jpg.
        String[] operationPathSegments = operationId.split("/");
        HttpUrl apiRoot = HttpUrl.parse(baseCdnUrl);
        HttpUrl.Builder urlBuilder = apiRoot.newBuilder().addEncodedPathSegment(containerId);
        for (String pathSegment : operationPathSegments) {
          urlBuilder.addEncodedPathSegment(pathSegment);
        }
        return urlBuilder.build();
      case BLOBSTORAGE:
        // The storage account name becomes the host's first label.
        String baseBlobUrl = String.format(BLOBSTORAGE_URL_TEMPLATE, storageAccount);
        operationPathSegments = operationId.split("/");
        apiRoot = HttpUrl.parse(baseBlobUrl);
        urlBuilder = apiRoot.newBuilder().addEncodedPathSegment(containerId);
        for (String pathSegment : operationPathSegments) {
          urlBuilder.addEncodedPathSegment(pathSegment);
        }
        return urlBuilder.build();
      default:
        return null;
    }
  }

  /**
   * The token JSON carries the current time in milliseconds, the account, the container and the
   * blob path, and CryptoUtils encodes it with the passphrase.
   */
  private static String createAuthToken(String storageAccount, String containerName,
      String blobName, String passphrase) throws GeneralSecurityException {
    long ts = new Date().getTime();
    JsonObject authToken = new JsonObject();
    authToken.addProperty("TS", ts);
    authToken.addProperty("StorageAccount", storageAccount);
    authToken.addProperty("ContainerName", containerName);
    authToken.addProperty("BlobName", blobName);
    return CryptoUtils.encodeAuthToken(authToken, passphrase);
  }

  /**
   * Per-file progress from the listener is forwarded as an intent tagged with the session.
   */
  @Override public void fireFileUpdate(String operationKey, String fileName, long finishedBytes,
      long totalBytes, final String sessionTag) {
    IntentServiceFactory.blobSyncUpdateFile(this, operationKey, fileName, finishedBytes,
        totalBytes, sessionTag);
  }

  @Override public void fireGlobalUpdate(long finishedBytes, long totalBytes,
      final String sessionTag) {
    // Overall progress goes out both as an intent and as the notification's progress bar.
    IntentServiceFactory.blobSyncUpdate(ISBlobDownloader.this,
        getString(R.string.blobsync_progress), finishedBytes, totalBytes, sessionTag);
    updateNotification(finishedBytes, totalBytes);
  }

  /**
   * Must run before progress can show, because updateNotification does nothing while the builder
   * is null.
   */
  @Override protected void showNotification() {
    notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(
        getString(R.string.blobsync_notification_title)).setSmallIcon(R.drawable.ic_stat_blobsync)
        .setOngoing(true);
    updateNotification(0, 0);
  }

  @Override protected void dismissNotification() {
    notificationManager.cancel(NOTIFICATION_ID);
  }

  /**
   * Percentage example: 512000 of 2048000 bytes gives 25. A total of 0 or less shows an
   * indeterminate bar instead of dividing by zero.
   */
  private void updateNotification(long finishedBytes, long totalBytes) {
    if (notificationBuilder != null) {
      boolean indeterminate = false;
      int progress = 0;
      if (totalBytes > 0) {
        progress = (int) (finishedBytes * 100.0 / totalBytes);
      } else {
        indeterminate = true;
      }
      notificationBuilder.setProgress(100, progress, indeterminate);
      notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
  }
}
