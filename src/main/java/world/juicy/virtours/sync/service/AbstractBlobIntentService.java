/*
 * Runs blob synchronization on the IntentService worker thread. onHandleIntent passes
 * ACTION_BLOBSYNC intents to handleActionBlobSync, which builds a FileUtils for the requested data
 * directory, clears stale stop requests for the session, checks the network and shows or hides the
 * notification. It then calls prepareBlobSynchronization, which drops operations that are no
 * longer needed, deletes obsolete local files and sets the byte total, and then doBlobSync, which
 * runs the remaining operations through the subclass hooks. Stop broadcasts add session tags to a
 * shared synchronized set that doBlobSync checks before each operation. BytesAwareProgressListener
 * turns per-file progress into file and global updates, counted either in bytes or in files.
 */
package world.juicy.virtours.sync.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import world.juicy.virtours.sync.R;
import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.sync.model.blob.BlobSynchResult;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;
import world.juicy.virtours.sync.service.progress.ProgressListener;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.sync.utils.LogUtils;
import world.juicy.virtours.sync.utils.NetworkUtils;

/**
 *
 * Intent service that implements the basic structure of the blob synchronization
 *
 */
public abstract class AbstractBlobIntentService extends IntentService {

	/**
	 * A download's size comes only from the operation's estimate; INVALID_SIZE is turned into
	 * BlobSizeException so the caller can switch off byte-based progress.
	 */
	protected long getDownloadBlobOperationBytesLength(BlobOperation operation) throws BlobSizeException {
		long estimatedSize = operation.getEstimatedSize();
		if (estimatedSize == BlobOperation.INVALID_SIZE) {
			throw new BlobSizeException();
		}
		return estimatedSize;
	}

	/**
	 * The estimate is used when present; otherwise the local file is measured, and where it is
	 * looked up depends on the ids: no tour id and no common type means the data folder, a common
	 * type alone means the common folder, and a tour id means the tour folder, with the video flag
	 * passed along.
	 */
	protected long getInsertBlobOperationBytesLength(BlobOperation operation) throws BlobSizeException {
		if (operation.getEstimatedSize() != BlobOperation.INVALID_SIZE) {
			return operation.getEstimatedSize();
		}
		// no estimation available: measure the local file
		try {
			if (operation.getTourId() == null && operation.getCommonType() == null) {
				return fileUtils.getFolderFileFromName(operation.getBlobName()).length();
			} else if (operation.getTourId() == null) {
				return fileUtils.getCommonFileFromName(operation.getCommonType(), operation.getBlobName()).length();
			} else {
				return fileUtils.getTourFileFromName(operation.getTourId(), operation.getBlobName(), operation.isVideoBlob()).length();
			}
		} catch (FileUtils.VirtoursDirectoryNotFoundException exc) {
			// A missing directory is reported the same way as an unknown size.
			throw new BlobSizeException();
		}
	}

	/**
	 * Deletes transfer no bytes, so they add nothing to the byte total.
	 */
	protected long getDeleteBlobOperationBytesLength(BlobOperation operation) {
		return 0;
	}

	static final String BASE_PACKAGE = "world.juicy.virtours.sync";

	/**
	 * Tag stored in the cancellation set to mean that every session must stop; it is used when a
	 * stop broadcast carries no tag.
	 */
	private static final String SESSIONTAG_WILDCARD = BASE_PACKAGE + ".service.AbstractBlobIntentService.STOP_ALL";

	public static final String EXTRA_TYPE = BASE_PACKAGE + ".service.extra.type";
	public static final String EXTRA_CURRENT = BASE_PACKAGE + ".service.extra.current";
	public static final String EXTRA_TOTAL = BASE_PACKAGE + ".service.extra.total";
	public static final String EXTRA_MESSAGE = BASE_PACKAGE + ".service.extra.message";
	public static final String EXTRA_SESSION_TAG = BASE_PACKAGE + ".service.extra.sessionTag";
	public static final String EXTRA_DESTINATION_FILE = BASE_PACKAGE + ".service.extra.destinationFile";

	static final String ACTION_BLOBSYNC = BASE_PACKAGE + ".service.action.blob_sync";
	static final String ACTION_BLOBSYNC_STOP = BASE_PACKAGE + ".service.action.blob_sync_stop";

	static final String ACTIONRESULT_BLOBSYNC_SUCCESS = BASE_PACKAGE + ".service.actionresult.blobSyncSuccess";
	static final String ACTIONRESULT_BLOBSYNC_FAILURE = BASE_PACKAGE + ".service.actionresult.blobSyncFailure";
	static final String ACTIONRESULT_BLOBSYNC_PARTIAL_FAILURE = BASE_PACKAGE + ".service.actionresult.blobSyncPartialfailure";
	static final String ACTIONRESULT_BLOBSYNC_UPDATE = BASE_PACKAGE + ".service.actionresult.blobSyncUpdate";
	static final String ACTIONRESULT_BLOBSYNC_UPDATE_FILE = BASE_PACKAGE + ".service.actionresult.blobSyncUpdateFile";

	public static final String EXTRA_NOTIFICATION = BASE_PACKAGE + ".service.AbstractBlobIntentService.Extra.NOTIFICATION";
	public static final String EXTRA_SKIP_OBSOLETE_REMOVAL = BASE_PACKAGE + ".service.AbstractBlobIntentService.Extra.SKIP_OBSOLETE_REMOVAL";

	public static final String EXTRA_DATA_DIRECTORY_NAME = BASE_PACKAGE + ".service.AbstractBlobIntentService.Extra.DATA_DIRECTORY_NAME";
	public static final String EXTRA_COMMON_ID = BASE_PACKAGE + ".service.AbstractBlobIntentService.Extra.COMMON_ID";

	/**
	 * Extra read from a stop broadcast to name the session to cancel; when it is absent, every
	 * session is cancelled.
	 */
	public static final String EXTRA_STOP_SESSIONTAG = BASE_PACKAGE + ".service.AbstractBlobIntentService.Extra.STOP_SESSIONTAG";

	public static class BlobSizeException extends Exception {}

	/**
	 * Created on first use in doBlobSync and held only while operations run.
	 */
	private LockService mLockService;

	private final String TAG = "AbstractBlobIntentService";

	/**
	 * Built in onCreate with default settings and replaced for each sync intent with one that uses
	 * the intent's data directory and common id.
	 */
	private FileUtils fileUtils;

	/**
	 * Registered in onCreate for ACTION_BLOBSYNC_STOP on the local broadcast manager.
	 */
	private final BroadcastReceiver cancelBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sessionTag = intent.getStringExtra(EXTRA_STOP_SESSIONTAG);
			if (null == sessionTag) {
				// unset sessionTag means all services should stop
				sessionTag = SESSIONTAG_WILDCARD;
			}
			onServiceCancellationRequest(sessionTag);
		}
	};
	// Stop broadcasts arrive on the main thread while the worker thread checks and resets the set.
	private Set<String> cancellationRequested = Collections.synchronizedSet(new TreeSet<>());

	protected final void setFullCancellationRequested(boolean isRequested) {
		setCancellationRequested(isRequested, SESSIONTAG_WILDCARD);
	}

	/**
	 * Setting adds only the given tag, but clearing always removes the wildcard too, so clearing
	 * any session also lifts a pending full stop. Example: with the wildcard and "a" in the set,
	 * clearing "b" leaves only "a".
	 */
	protected final void setCancellationRequested(boolean isRequested, String sessionTag) {
		if (isRequested) {
			cancellationRequested.add(sessionTag);
		} else {
			cancellationRequested.remove(SESSIONTAG_WILDCARD);
			// remove also actual session tag
			if (! sessionTag.equals(SESSIONTAG_WILDCARD)) {
				cancellationRequested.remove(sessionTag);
			}
		}
	}

	/**
	 * True when a full stop is pending or this session was stopped; a null tag checks only the
	 * full stop.
	 */
	protected final boolean isCancellationRequested(String sessionTag) {
		return
				isCancellationRequestedInternal(SESSIONTAG_WILDCARD)
			||	(sessionTag != null && isCancellationRequestedInternal(sessionTag)); // TODO: avoidable check of null sessionTag?
	}

	private boolean isCancellationRequestedInternal(String sessionTag) {
		return cancellationRequested.contains(sessionTag);
	}

	protected AbstractBlobIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			fileUtils = new FileUtils(this);
			// Registration follows the FileUtils construction, so if that throws, the receiver is
			// not registered.
			LocalBroadcastManager.getInstance(this).registerReceiver(cancelBroadcastReceiver, new IntentFilter(ACTION_BLOBSYNC_STOP));
		} catch (FileUtils.VirtoursDirectoryNotFoundException exc) {
			Log.e(getClass().getSimpleName(), "FileUtils init failure: " + exc.getLocalizedMessage());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The IntentService handles intents one at a time on its worker thread, so runs of this
		// service never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_BLOBSYNC.equals(action)) {
				try {
					handleActionBlobSync(intent);
				} catch (FileUtils.VirtoursDirectoryNotFoundException exc) {
					Log.e(getClass().getSimpleName(), "FileUtils init failure: " + exc.getLocalizedMessage());
					String sessionTag = intent.getStringExtra(EXTRA_SESSION_TAG);
					IntentServiceFactory.blobSyncFailure(this, exc.getLocalizedMessage(), sessionTag);
				}
			} else {
				// If no handler was set on RuntimeExceptionHandler, this does nothing and the
				// intent is skipped.
				RuntimeExceptionHandler.Instance().mThrow(TAG + "::onHandleIntent: unknown action (" + action + ")");
			}
			// Reached after either branch, so the wakeful start is completed for every non-null
			// intent, including failed or unknown ones.
			BlobSynchronizationWakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	protected abstract void showNotification();

	protected abstract void dismissNotification();

	@Override
	public void onDestroy() {
		dismissNotification();

		try {
			// Unregistering throws IllegalArgumentException when onCreate failed before
			// registering; that case is ignored.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelBroadcastReceiver);
		} catch (IllegalArgumentException exc) {
			// BroadcastReceiver not registered
		}

		super.onDestroy();
	}

	/**
	 * Handle action BlobSync in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionBlobSync(Intent intent) throws FileUtils.VirtoursDirectoryNotFoundException {
		String dataDirectoryName = intent.getStringExtra(EXTRA_DATA_DIRECTORY_NAME);
		String commonId = intent.getStringExtra(EXTRA_COMMON_ID);
		// A missing directory here propagates to onHandleIntent, which reports it as a failure for
		// this session.
		fileUtils = new FileUtils(this, dataDirectoryName, commonId);

		String sessionTag = intent.getStringExtra(EXTRA_SESSION_TAG);
		if (sessionTag != null) { // TODO: check if cancellationRequest mechanism works among input intents
			// This also clears any full stop, so a stop request that arrived before this intent
			// was handled does not cancel it.
			setCancellationRequested(false, sessionTag);
		}

		final boolean skipObsoleteRemoval = intent.getBooleanExtra(EXTRA_SKIP_OBSOLETE_REMOVAL, false);
		// Without a network the run ends before any notification is shown or any operation is
		// touched.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			LogUtils.e(TAG, "handleActionBlobSync: NO Internet connection");
			IntentServiceFactory.blobSyncFailure(this, getString(R.string.error_internet_noconnection), sessionTag);
			return;
		}

		if (intent.getBooleanExtra(EXTRA_NOTIFICATION, false)) {
			showNotification();
		} else {
			dismissNotification();
		}

		if (!prepareBlobSynchronization(skipObsoleteRemoval, sessionTag)) {
			IntentServiceFactory.blobSyncFailure(this, getString(R.string.blobsync_failure), sessionTag);
			return;
		}

		BlobSynchResult result = doBlobSync(sessionTag);

		dismissNotification();

		switch (result) {
			case bsrSuccess:
				IntentServiceFactory.blobSyncSuccess(this, sessionTag);
				break;

			case bsrPartialFailure:
				IntentServiceFactory.blobSyncFailure(this, getString(R.string.error_sync_blob_incomplete), sessionTag);
				break;

			// No broadcast here: doBlobSync returns bsrFailure only after it has already sent a
			// failure.
			case bsrFailure:
				break;

			default:
				RuntimeExceptionHandler.Instance().mThrow(TAG + "::handleActionBlobSync: unknown value for BlobSynchResult (" + result + ")");
				break;
		}
	}

	protected FileUtils getFileUtils() {
		return fileUtils;
	}

	protected boolean useBytesProgressIfAvailable() {
		return false;
	}

	protected abstract List<BlobOperation> retrieveBlobOperations();

	protected abstract List<String> retrieveActiveBlobPaths();

	protected abstract void setTotalBytesProgressLength(long value, int totalRemoteOperations, String sessionTag);

	protected abstract String getBlobOperationsRetrievalErrorMessage();

	protected void onBeforeBlobSync(List<BlobOperation> currentOperationsList, String sessionTag) {}

	protected abstract long getTotalBytesProgressLength();

	/**
	 * Operations are retrieved again because prepareBlobSynchronization may have completed some.
	 * Before each operation the stop flags are checked; a failed operation sends a partial-failure
	 * broadcast and marks the result, but the loop carries on. A success calls
	 * onBlobOperationCompleted, and if that fails it is only logged.
	 */
	protected BlobSynchResult doBlobSync(String sessionTag) {
		BlobSynchResult result = BlobSynchResult.bsrSuccess;

		List<BlobOperation> blobOps = retrieveBlobOperations();

		if (blobOps == null) {
			IntentServiceFactory.blobSyncFailure(this, getBlobOperationsRetrievalErrorMessage(), sessionTag);
			return BlobSynchResult.bsrFailure;
		}

		onBeforeBlobSync(blobOps, sessionTag);

		if (blobOps.size() == 0) {
			// An empty list still sends a 0-of-1 update so listeners learn the run is over.
			IntentServiceFactory.blobSyncUpdate(AbstractBlobIntentService.this, getString(R.string.blobsync_progress), 0, 1, sessionTag); // just to inform that operations are finished
		} else {

			// The subclass value, normally the one passed to setTotalBytesProgressLength during
			// preparation.
			final long totalBytesProgressLength = getTotalBytesProgressLength();

			IntentServiceFactory.blobSyncUpdate(this, getString(R.string.blobsync_progress), 0, totalBytesProgressLength, sessionTag);

			if (mLockService == null) {
				mLockService = new LockService();
			}

			// Acquired once for the whole loop and released both on cancellation and after the
			// last operation.
			mLockService.acquire(this, "abstractBlobIntentService");

			boolean cancelled = false;

			for (BlobOperation blobOperation : blobOps) {

				// Each flag found set is also cleared, so one stop request ends only the run that
				// sees it.
				synchronized (AbstractBlobIntentService.this) {
					if (isCancellationRequestedInternal(SESSIONTAG_WILDCARD)) {
						// reset this flag also in case of full stop
						setCancellationRequested(false, SESSIONTAG_WILDCARD);
						cancelled = true;
					}
					if (sessionTag != null && isCancellationRequestedInternal(sessionTag)) {
						// reset this flag in case of stop
						setCancellationRequested(false, sessionTag);
						cancelled = true;
					}
				}

				if (cancelled) {
					mLockService.release();
					// Operations after the stop point are left pending, and the run is reported as
					// incomplete.
					return BlobSynchResult.bsrPartialFailure;
				}

				switch (blobOperation.getType()) {

					case INSERT: {

						boolean success = doInsert(blobOperation, true, sessionTag);
						if (success) {
							if (!onBlobOperationCompleted(blobOperation.getId())) {
								LogUtils.w(TAG, "handleActionBlobSync(): unable to delete Operation " + blobOperation.getId());
							}
						} else {
							LogUtils.w(TAG, "handleActionBlobSync(): SERVER unable to INSERT operation " + blobOperation.getId() + " on blob " + blobOperation.getBlobName());
							IntentServiceFactory.blobSyncPartialFailure(this, getString(R.string.error_sync_blob_insert), BlobOperationType.INSERT, sessionTag);
							result = BlobSynchResult.bsrPartialFailure;
						}
						break;
					}

					case DELETE: {
						boolean success = doDelete(blobOperation, sessionTag);
						if (success) {
							if (!onBlobOperationCompleted(blobOperation.getId())) {
								LogUtils.w(TAG, "handleActionBlobSync(): unable to delete Operation " + blobOperation.getId());
							}
						} else {
							LogUtils.w(TAG, "handleActionBlobSync(): SERVER unable to DELETE operation " + blobOperation.getId() + " on blob " + blobOperation.getBlobName());
							IntentServiceFactory.blobSyncPartialFailure(this, getString(R.string.error_sync_blob_delete), BlobOperationType.DELETE, sessionTag);
							result = BlobSynchResult.bsrPartialFailure;
						}
						break;
					}

					case DOWNLOAD: {

						boolean success = doDownload(blobOperation, sessionTag);
						if (success) {
							if (!onBlobOperationCompleted(blobOperation.getId())) {
								LogUtils.w(TAG, "handleActionBlobSync(): unable to delete Operation " + blobOperation.getId());
							}
						} else {
							LogUtils.w(TAG, "handleActionBlobSync(): SERVER unable to DOWNLOAD operation " + blobOperation.getId() + " on blob " + blobOperation.getBlobName());
							IntentServiceFactory.blobSyncPartialFailure(this, getString(R.string.error_sync_blob_download), BlobOperationType.DOWNLOAD, sessionTag);
							result = BlobSynchResult.bsrPartialFailure;
						}
						break;
					}

					// Operations of other types are skipped and stay in the list.
					default:
						break;
				}
			}

			mLockService.release();
		}

		return result;
	}

	/**
	 * Receives skipObsoleteRemoval as keepObsoleteFiles. Each non-DELETE operation is checked by
	 * findOperation; unneeded ones are completed at once, and a failed completion aborts with
	 * false. When byte progress is enabled, sizes of needed operations are summed. The total is
	 * then set, and, unless files are kept, local files not among the remote blobs are deleted.
	 */
	protected boolean prepareBlobSynchronization(boolean keepObsoleteFiles, String sessionTag) {

		final List<String> currentRemoteBlobs = retrieveActiveBlobPaths();
		final List<BlobOperation> blobOps = retrieveBlobOperations();
		// A retrieval error, reported by the caller as a failed sync.
		if (blobOps == null) {
			return false;
		}
		final File dataRoot = fileUtils.getDataRootDirectory(); // STEP 1: remove operation for blobs that are already locally synchronized
		final List<String> dataFolderFiles = fileUtils.getDataFilesListing();
		long totalBytesProgressLength = 0;
		// Any operation with an unknown size turns this off for the rest of the loop.
		boolean computeTotalBytesProgressLength = useBytesProgressIfAvailable();

		int totalRemoteOperations = blobOps.size();
		int currentRemoteOperation = 0;
		if (blobOps.size() == 0) {
			IntentServiceFactory.blobSyncUpdate(AbstractBlobIntentService.this, getString(R.string.blobsync), 0, 1, sessionTag); // just to inform that operations are finished
		} else {
			for (BlobOperation blobOperation : blobOps) {
				// Sends indices 0 to n-1 out of n, one per operation before it is examined.
				IntentServiceFactory.blobSyncUpdate(AbstractBlobIntentService.this, getString(R.string.blobsync), currentRemoteOperation++, totalRemoteOperations, sessionTag);

				// we don't consider DELETE Operations. Since we don't know which file to measure (we don't have the file)
				if (blobOperation.getType() != BlobOperationType.DELETE) {

					boolean needed = findOperation(
							dataRoot,
							blobOperation,
							currentRemoteBlobs,
							dataFolderFiles);

					if (needed) {
						if (computeTotalBytesProgressLength) {
							try {
								// Example: sizes 100 and 200 give 300; if a third size is unknown,
								// the total drops to 0, the flag turns off and later sizes are not
								// added.
								totalBytesProgressLength += getBlobOperationBytesLength(blobOperation);
							} catch (BlobSizeException e) {
								computeTotalBytesProgressLength = false;
								totalBytesProgressLength = 0;
							}
						}
					} else if (!onBlobOperationCompleted(blobOperation.getId())) {
						return false;
					}
				}
			}
		}

		// let's set now the total... since one operation could have been modify before
		setTotalBytesProgressLength(computeTotalBytesProgressLength ? totalBytesProgressLength : 0, retrieveBlobOperations().size(), sessionTag);

		// STEP 2: remove local files that are not among the remote blobs anymore
		if (! keepObsoleteFiles) {
			// Removing the remote names leaves only obsolete entries; a name renamed by
			// findOperation was already removed from this listing.
			for (String remoteBlob : currentRemoteBlobs) {
				dataFolderFiles.remove(remoteBlob);
			}
			for (String obsoleteFilename : dataFolderFiles) {
				File obsoleteFile = new File(dataRoot, obsoleteFilename);
				// A failed deletion is only logged and does not fail the preparation.
				if (obsoleteFile.exists() && !obsoleteFile.delete()) {
					LogUtils.w(TAG, "prepareBlobSynchronization(C): CANNOT delete obsolete blob named " + obsoleteFilename); // TODO: manage this warning?
				}
			}
		}

		return true;
	}

	/**
	 * Any type other than INSERT or DOWNLOAD, DELETE included, is sized by the delete rule.
	 */
	protected final long getBlobOperationBytesLength(BlobOperation operation) throws BlobSizeException {
		switch (operation.getType()) {
			case INSERT: return getInsertBlobOperationBytesLength(operation);
			case DOWNLOAD: return getDownloadBlobOperationBytesLength(operation);
			default: return getDeleteBlobOperationBytesLength(operation);
		}
	}

	/**
	 * Reads the root directory and a fresh listing on each call, so a rename it performs is not
	 * reflected in any listing the caller holds.
	 */
	protected final boolean findOperation(BlobOperation blobOperation, List<String> currentRemoteBlobs) {
		return findOperation(fileUtils.getDataRootDirectory(), blobOperation, currentRemoteBlobs, fileUtils.getDataFilesListing());
	}

	/**
	 * Returns true when the operation still has to run. A remote path matches when, after every
	 * ".mp4" is removed, it ends with the blob name; the first match decides. Example: remote
	 * "t/7/intro.mp4" and blob "intro" give "t/7/intro"; if the listing holds "t/7/intro", it is
	 * renamed to "t/7/intro.mp4" and false is returned. If the rename fails, or nothing is stored
	 * locally, true is returned.
	 */
	private boolean findOperation(
			File dataRoot,
			BlobOperation blobOperation,
			List<String> currentRemoteBlobs,
			List<String> dataFolderFiles) {

			// [OPT] try to avoid this loop... a map HashMap(key == blobName, value == remote_path)
			String neededBlobName = blobOperation.getBlobName();
			for (String remoteBlob : currentRemoteBlobs) {
				boolean compressed = remoteBlob.endsWith(".mp4");
				String logicalRemoteBlob = (compressed) ? remoteBlob.replace(".mp4", "") : remoteBlob;
				if (logicalRemoteBlob.endsWith(neededBlobName)) {
					// a local copy stored under the logical name is renamed to the remote name
					// and reused, so the operation is not needed anymore
					if (compressed && dataFolderFiles.contains(logicalRemoteBlob)) {
						File logicalBlobFile = new File(dataRoot, logicalRemoteBlob);
						File compressedBlobFile = new File(dataRoot, remoteBlob);
						if (logicalBlobFile.renameTo(compressedBlobFile)) {
							dataFolderFiles.remove(logicalRemoteBlob);
							return false;
						}
					}
					return true;
				}
			}
			// no active remote blob matches the operation
			return false;
	}

	/**
	 * Called by the stop receiver; the default only records the tag, so overrides should call it
	 * to keep the loop's checks working.
	 */
	protected void onServiceCancellationRequest(String sessionTag) {
		setCancellationRequested(true, sessionTag);
	}

	protected abstract boolean doDelete(BlobOperation blobOperation, String sessionTag);

	protected abstract boolean doDownload(BlobOperation blobOperation, String sessionTag);

	protected abstract boolean doInsert(BlobOperation blobOperation, boolean ignoreErrors, String sessionTag);

	protected abstract boolean onBlobOperationCompleted(String operationId);

	/**
	 * Receives per-file progress and global progress for one session.
	 */
	public static interface BytesAwareProgressListenerImplementor {

		public void fireFileUpdate(String type, String destinationFile, long current, long total, String sessionTag);
		public void fireGlobalUpdate(long current, long total, String sessionTag);
	}

	public static class BytesAwareProgressListener implements ProgressListener {

		/**
		 * Held weakly, so updates are dropped once the listener has been collected.
		 */
		private final WeakReference<BytesAwareProgressListenerImplementor> listener;

		private long currentLength = 0;
		private long totalLength = 0;
		private String sessionTag;

		/**
		 * Starts in file-counting mode until setTotalLength receives a nonzero byte total.
		 */
		private boolean fallbackMode = true;

		/**
		 * Minimum growth, in bytes, between file updates; 0 means every update is sent.
		 */
		private long notifyAfterBytes = 0;
		private long lastFileProgress = 0;

		public BytesAwareProgressListener(BytesAwareProgressListenerImplementor listener) {
			this(listener, 0);
		}

		public BytesAwareProgressListener(BytesAwareProgressListenerImplementor listener, long notifyAfterBytes) {
			this.listener = new WeakReference<>(listener);
			this.notifyAfterBytes = notifyAfterBytes;
		}

		/**
		 * A zero byte total switches to counting files. Example: setTotalLength(0, 5, tag) makes
		 * the total 5, and each finished file adds 1.
		 */
		public void setTotalLength(long value, int totalRemoteFiles, String sessionTag) {

			totalLength = value;
			this.sessionTag = sessionTag;
			currentLength = 0;

			fallbackMode = (value == 0);
			lastFileProgress = 0;

			if (fallbackMode) {
				totalLength = totalRemoteFiles;
			}
		}

		public long getTotalLength() {
			return totalLength;
		}

		@Override
		public void update(String type, String destinationFile, long current, long total, boolean finished) {

			long globalCurrent;

			final boolean mustNotifyFile;
			final boolean mustNotifyGlobal;

			// In file-counting mode only completed files are counted, and only the global update
			// is sent.
			if (fallbackMode) {
				// in fallback mode only completed files are counted and notified globally
				mustNotifyFile = false;
				mustNotifyGlobal = finished;
				if (finished) {
					currentLength++;
				}
				globalCurrent = currentLength;
			} else {
				// currentLength and totalLength are byte counts
				boolean mustNotifyLoading = (notifyAfterBytes == 0 || current >= lastFileProgress + notifyAfterBytes);

				if (finished) {
					// Assumes the finished update's total is the file's full byte length.
					currentLength += total;
					globalCurrent = currentLength;
					// reset for next file
					lastFileProgress = 0;
				} else {
					globalCurrent = currentLength + current;
					if (mustNotifyLoading) {
						lastFileProgress = current;
					}
				}
				// A zero lastFileProgress sends every update before the first threshold, as well
				// as the final update of a file.
				mustNotifyFile = (lastFileProgress == 0 || mustNotifyLoading);
				mustNotifyGlobal = mustNotifyFile;
			}
			BytesAwareProgressListenerImplementor thisListenerRef = listener.get();
			if (null != thisListenerRef) {

				if (mustNotifyFile) {
					// current is capped at total so the reported file progress never goes past 100
					// percent.
					thisListenerRef.fireFileUpdate(type, destinationFile, Math.min(current, total), total, sessionTag);
				}
				if (mustNotifyGlobal) {
					// The global value is capped too, because summed file totals can exceed the
					// estimated total.
					thisListenerRef.fireGlobalUpdate(Math.min(globalCurrent, totalLength), totalLength, sessionTag);
				}
			}
		}
	}
}
