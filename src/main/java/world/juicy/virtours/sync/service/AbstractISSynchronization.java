/*
 * Runs a full synchronization on the intent service worker thread. onHandleIntent accepts only the
 * full-sync action and reads the language and data-directory extras. It checks the network, then
 * hands both values to the inherited three-argument handleActionFullSync, passing this object as
 * the completion listener. Completion reaches onSynchronizationCompleted, which reports success
 * through IntentServiceFactory. A missing network or a data directory that cannot be found is
 * reported as a full-sync failure with code 0.
 */
package world.juicy.virtours.sync.service;

import android.content.Intent;
import android.util.Log;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.sync.utils.NetworkUtils;

public abstract class AbstractISSynchronization extends AbstractSynchronizationIntentService
		implements OnSynchronizationCompletedListener
{
	private String TAG = "AbstractISSynchronization";

	static final String BASE_PACKAGE = "world.juicy.virtours.sync";

	// Sycnhronization Actions

	static final String ACTION_FULLSYNC = "world.juicy.virtours.sync.service.action.full_sync";

	// Success actions

	static final String ACTIONRESULT_FULLSYNC_SUCCESS = "world.juicy.virtours.sync.service.action.full_sync.success";

	static final String ACTIONRESULT_FULLSYNC_UPDATE = "world.juicy.virtours.sync.service.action.full_sync.update";

	// Failure actions

	static final String ACTIONRESULT_FULLSYNC_FAILURE = "world.juicy.virtours.sync.service.action.full_sync.failure";

	static final String ACTIONRESULT_FULLSYNC_NEEDS_REAUTHENTICATION = "world.juicy.virtours.sync.service.action.full_sync.needs_reauthentication";

	// Extras

	static final String EXTRA_MESSAGE = "world.juicy.virtours.sync.service.extra.message";

	// OS App General

	static final String EXTRA_LANGUAGE = "world.juicy.virtours.sync.service.extra.language";

	static final String EXTRA_VALUE = "world.juicy.virtours.sync.service.extra.value";

	/**
	 * Built from BASE_PACKAGE, so it resolves to
	 * "world.juicy.virtours.sync.service.AbstractISSynchronization.Extra.DATA_DIRECTORY_NAME".
	 * Senders must use this constant rather than the shorter "service.extra" style of the other
	 * keys.
	 */
	static final String EXTRA_DATA_DIRECTORY_NAME = BASE_PACKAGE + ".service.AbstractISSynchronization.Extra.DATA_DIRECTORY_NAME";

	protected AbstractISSynchronization(String name)
	{
		super(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is dropped with no report of any kind.
		if (intent != null)
		{
			final String action = intent.getAction();

			/*
			 * Synchronization
			 */
			if (ACTION_FULLSYNC.equals(action))
			{
				String extraLanguage = intent.getStringExtra(EXTRA_LANGUAGE);
				// Neither extra is checked here; a null language or directory name goes straight
				// to the sync.
				String extraDataDirectoryName = intent.getStringExtra(EXTRA_DATA_DIRECTORY_NAME);

				try
				{
					// The directory-not-found exception from the inherited sync is caught here. It
					// is turned into a failure report with code 0 and a log entry instead of
					// propagating out of the service.
					handleActionFullSync(extraLanguage, extraDataDirectoryName);
				}
				catch (FileUtils.VirtoursDirectoryNotFoundException e)
				{
					// Report back failure
					IntentServiceFactory.fullSyncFailure(this, e.getLocalizedMessage(), 0);

					Log.e(getClass().getSimpleName(), "FileUtils init failure: " + e.getLocalizedMessage());
				}
			}
			else
			{
				// Every other action, including a null one, goes to the runtime exception handler.
				RuntimeExceptionHandler.Instance().mThrow("AbstractISSynchronization::onHandleIntent: unknown action (" + action + ")");
			}
		}
	}

	/**
	 * Runs on the worker Intent service thread.
	 * 
	 * @param language
	 */
	private void handleActionFullSync(String language, String dataDirectoryName)
			throws FileUtils.VirtoursDirectoryNotFoundException
	{
		// Check netowrk first, update UI sooner
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			// Report back failure
			IntentServiceFactory.fullSyncFailure(this,
					getString(world.juicy.virtours.sync.R.string.error_internet_noconnection), 0);

			// Returning here skips the sync entirely, so only the failure is reported and no
			// success follows.
			return;
		}

		// Passing this as the listener is what makes onSynchronizationCompleted fire and report
		// success.
		handleActionFullSync(language, dataDirectoryName, this);
	}

	// Interface

	/**
	 * On synchronization completed event handler
	 */
	@Override
	public void onSynchronizationCompleted()
	{
		// Broadcast
		IntentServiceFactory.fullSyncSuccess(this);
	}
}
