/*
 * Dispatches four web-service actions on the intent service worker thread: isAlive, login, licence
 * check and licence activation. Before delegating to the inherited web-service methods, each
 * handler validates its extras in a fixed order and checks the network last. The first problem
 * found is reported through the matching IntentServiceFactory failure call, and the handler then
 * stops. The two licence handlers share licenceModelFromIntent, which reports its failures through
 * a callback so each caller can route errors to its own failure report. Login success comes back
 * through onLoginCompleted. Subclasses supply the product type that login sends.
 */
package world.juicy.virtours.sync.service;

import android.content.Intent;

import world.juicy.virtours.sync.model.LicenceModel;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;
import world.juicy.virtours.sync.utils.LogUtils;
import world.juicy.virtours.sync.utils.NetworkUtils;

public abstract class AbstractISWebService extends AbstractWebServiceIntentService
		implements 
		OnLoginCompletedListener 
{
	/**
	 * Tag passed to every LogUtils error message in this class.
	 */
	private final String TAG = "AbstractISWebService";

	static final String BASE_PACKAGE = "world.juicy.virtours.sync";

	// Web Services Actions

	static final String ACTION_LOGIN = "world.juicy.virtours.sync.service.action.login";

	static final String ACTION_ISALIVE = "world.juicy.virtours.sync.service.action.isAlive";

	static final String ACTION_CHECKLICENCE = "world.juicy.virtours.sync.service.action.checkLicence";

	static final String ACTION_ACTIVATELICENCE = "world.juicy.virtours.sync.service.action.activateLicence";

	

	// Success actions

	static final String ACTIONRESULT_LOGIN_SUCCESS = "world.juicy.virtours.sync.service.actionresult.login.success";

	static final String ACTIONRESULT_ISALIVE_SUCCESS = "world.juicy.virtours.sync.service.actionresult.isAlive.success";

	static final String ACTIONRESULT_CHECKLICENCE_ACTIVATED = "world.juicy.virtours.sync.service.actionresult.checkLicenceActivated";

	static final String ACTIONRESULT_CHECKLICENCE_REQUIRES_ACTIVATION = "world.juicy.virtours.sync.service.actionresult.checkLicenceRequiresActivation";

	static final String ACTIONRESULT_ACTIVATELICENCE_ACTIVATED = "world.juicy.virtours.sync.service.actionresult.activateLicenceActivated";

	static final String ACTIONRESULT_ACTIVATELICENCE_REQUIRES_ACTIVATION = "world.juicy.virtours.sync.service.actionresult.activateLicenceRequiresActivation";

	

	// Failure actions

	static final String ACTIONRESULT_LOGIN_FAILURE = "world.juicy.virtours.sync.service.actionresult.login.failure";

	static final String ACTIONRESULT_CHECKLICENCE_FORCE_LOGOUT = "world.juicy.virtours.sync.service.actionresult.checkLicenceForceLogout";

	static final String ACTIONRESULT_ISALIVE_FAILURE = "world.juicy.virtours.sync.service.actionresult.isAlive.failure";

	static final String ACTIONRESULT_ISALIVE_NOTALIVE = "world.juicy.virtours.sync.service.actionresult.isAlive.notAlive";

	static final String ACTIONRESULT_CHECKLICENCE_403 = "world.juicy.virtours.sync.service.actionresult.checkLicence403";

	static final String ACTIONRESULT_CHECKLICENCE_FAILURE = "world.juicy.virtours.sync.service.actionresult.checkLicenceFailure";

	static final String ACTIONRESULT_CHECKLICENCE_UNAVAILABLE = "world.juicy.virtours.sync.service.actionresult.checkLicenceUnavailable";

	static final String ACTIONRESULT_ACTIVATELICENCE_403 = "world.juicy.virtours.sync.service.actionresult.activateLicence403";

	static final String ACTIONRESULT_ACTIVATELICENCE_FAILURE = "world.juicy.virtours.sync.service.actionresult.activateLicenceFailure";

	static final String ACTIONRESULT_ACTIVATELICENCE_UNAVAILABLE = "world.juicy.virtours.sync.service.actionresult.activateLicenceUnavailable";

	

	// Extras

	static final String EXTRA_MESSAGE = "world.juicy.virtours.sync.service.extra.message";

	// OS App General

	static final String EXTRA_VALUE = "world.juicy.virtours.sync.service.extra.value";

	static final String EXTRA_USERNAME = "world.juicy.virtours.sync.service.extra.username";

	static final String EXTRA_PASSWORD = "world.juicy.virtours.sync.service.extra.password";

	static final String EXTRA_USERID = "world.juicy.virtours.sync.service.extra.userId";

	static final String EXTRA_LICENCE = "world.juicy.virtours.sync.service.extra.licence";

	static final String EXTRA_HARDWARE_ID = "world.juicy.virtours.sync.service.extra.hardwareId";

	static final String EXTRA_OS = "world.juicy.virtours.sync.service.extra.os";

	static final String EXTRA_FRIENDLY_NAME = "world.juicy.virtours.sync.service.extra.friendlyName";

	static final String EXTRA_VERSION_NAME = "world.juicy.virtours.sync.service.extra.versionname";

	static final String EXTRA_WS_RESPONSE = "world.juicy.virtours.sync.service.extra.wsresponse";

	/**
	 * Read as a boolean by the isAlive dispatch and defaults to false when absent.
	 */
	static final String EXTRA_SHORT_TIMEOUT = "world.juicy.virtours.sync.service.extra.shorttimeout";

	static final String EXTRA_LICENSE_STRING = "world.juicy.virtours.sync.service.extra.licensestring";

	static final String EXTRA_STORAGE_INFO = "world.juicy.virtours.sync.service.extra.storageinfo";

	

	protected AbstractISWebService(String name)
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
		// The action is checked for null here, so the equals calls below cannot fail. A null
		// intent or a null action is ignored silently and never reaches the unknown-action
		// handler.
		if (intent == null || intent.getAction() == null)
		{
			return;
		}
		
		final String action = intent.getAction();

		/*
		 * Services intent dispatcher
		 */
		if (action.equals(ACTION_ISALIVE))
		{
			// If the sender omits the extra, the short timeout defaults to false.
			isAlive(intent.getBooleanExtra(EXTRA_SHORT_TIMEOUT, false));

			return;
		}

		if (action.equals(ACTION_LOGIN))
		{
			login(intent);

			return;
		}

		if (action.equals(ACTION_CHECKLICENCE))
		{
			checkLicence(intent);

			return;
		}

		if (action.equals(ACTION_ACTIVATELICENCE))
		{
			activateLicence(intent);

			return;
		}

		// Throw runtime exception
		RuntimeExceptionHandler.Instance().mThrow("AbstractISWebService::onHandleIntent: unknown action (" + action + ")");
	}

	/**
	 * Overrides the super.isAlive method to enforce networkstate checking
	 */
	@Override
	protected final void isAlive(boolean shortTimeout)
	{
		// The method is declared final, so subclasses cannot skip this network check. With no
		// connection, super.isAlive is never called and only the failure is reported.
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			LogUtils.e(TAG, "isAlive(): NO internet connection");

			// Broadcast
			IntentServiceFactory.isAliveFailure(this, getString(world.juicy.virtours.sync.R.string.error_internet_noconnection));

			return;
		}

		super.isAlive(shortTimeout);
	}

	/**
	 * Runs on the worker thread
	 * 
	 * @param intent
	 */
	private void login(Intent intent)
	{
		// Checks run in this order: username, then password, then network. Only the first failure
		// is reported; for example, if both credentials are missing, only the username error is
		// sent. On success, the inherited login receives this object as its listener, so
		// onLoginCompleted reports the result.
		String username = intent.getStringExtra(EXTRA_USERNAME);

		if (username == null || username.trim().length() == 0)
		{
			LogUtils.e(TAG, "login(I): MISSING or EMPTY username");

			// Broadcast
			IntentServiceFactory.loginFailure(this, getString(world.juicy.virtours.sync.R.string.error_missing_username));

			return;
		}

		String password = intent.getStringExtra(EXTRA_PASSWORD);

		// trim is used only for the emptiness test, so a password of spaces is rejected. A
		// non-blank password is still passed on exactly as received.
		if (password == null || password.trim().length() == 0)
		{
			LogUtils.e(TAG, "login(I): MISSING or EMPTY password");

			// Broadcast
			IntentServiceFactory.loginFailure(this, getString(world.juicy.virtours.sync.R.string.error_missing_password));

			return;
		}

		// Check network state
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			LogUtils.e(TAG, "login(I): NO internet connection");

			// Broadcast
			IntentServiceFactory.loginFailure(this, getString(world.juicy.virtours.sync.R.string.error_internet_noconnection));

			return;
		}

		// OK
		login(getProductType(), username, password, this);
	}

	// Interface

	/**
	 * On login completed event handler
	 */
	@Override
	public void onLoginCompleted(User mobileServicesUser)
	{
		// Broadcast
		IntentServiceFactory.loginSuccess(this, mobileServicesUser.getMobileServicesUserId());
	}

	// Interface

	/**
	 * On wrong credentials event handler
	 */
	@Override
	public void onWrongCredentials()
	{
		// Empty body: wrong credentials produce no report from this class.
		;
	}

	/**
	 * Runs on the worker thread
	 */
	private void checkLicence(Intent intent)
	{
		// The licence extras are validated first, and any failure is routed to
		// checkLicenceFailure. A null result means that failure has already been reported, which
		// is why the caller simply returns.
		LicenceModel licenceModel = licenceModelFromIntent(intent, new ILicenceModelFromIntent()
		{
			@Override
			public void ILicenceModelFromIntent_OnFailure(String errorDescription)
			{
				// Broadcast
				IntentServiceFactory.checkLicenceFailure(AbstractISWebService.this, errorDescription);
			}
		});

		if (licenceModel == null)
		{
			return;
		}

		// The user id is tested for null and zero length but not trimmed, so a value made only of
		// spaces passes here.
		String userId = intent.getStringExtra(AbstractISWebService.EXTRA_USERID);

		if (userId == null || userId.length() == 0)
		{
			LogUtils.e(TAG, "checkLicence(I): null UserId");

			// Broadcast
			IntentServiceFactory.checkLicenceFailure(this, getString(world.juicy.virtours.sync.R.string.error_missing_userid));

			return;
		}

		// The network is checked only after all local validation. A missing field is therefore
		// reported ahead of a connectivity problem.
		if (!NetworkUtils.isNetworkAvailable(this))
		{
			LogUtils.e(TAG, "checkLicence(I): NO internet connection");

			// Broadcast
			IntentServiceFactory.checkLicenceFailure(this, getString(world.juicy.virtours.sync.R.string.error_internet_noconnection));

			return;
		}

		// OK
		checkLicence(licenceModel, userId);
	}

	/**
	 * Runs on the worker thread
	 */
	private void activateLicence(Intent intent)
	{
		// Same flow as checkLicence, but every failure, including those from the helper, goes to
		// activateLicenceFailure.
		LicenceModel licenceModel = licenceModelFromIntent(intent, new ILicenceModelFromIntent()
		{
			@Override
			public void ILicenceModelFromIntent_OnFailure(String errorDescription)
			{
				// Broadcast
				IntentServiceFactory.activateLicenceFailure(AbstractISWebService.this, errorDescription);
			}
		});

		if (licenceModel == null)
		{
			return;
		}

		String userId = intent.getStringExtra(AbstractISWebService.EXTRA_USERID);

		if (userId == null || userId.length() == 0)
		{
			LogUtils.e(TAG, "activateLicence(I): null UserId");

			// Broadcast
			IntentServiceFactory.activateLicenceFailure(this, getString(world.juicy.virtours.sync.R.string.error_missing_userid));

			return;
		}

		if (!NetworkUtils.isNetworkAvailable(this))
		{
			LogUtils.e(TAG, "activateLicence(I): NO internet connection");

			// Broadcast
			IntentServiceFactory.activateLicenceFailure(this, getString(world.juicy.virtours.sync.R.string.error_internet_noconnection));

			return;
		}

		// OK
		activateLicence(licenceModel, userId);
	}

	/**
	 * Helper method
	 */
	protected LicenceModel licenceModelFromIntent(Intent intent, ILicenceModelFromIntent iLicenceModelFromIntent)
	{
		// Five extras are checked in order: licence, hardwareId, operatingSystem, friendlyName,
		// versionName. The first one that is missing or blank after trim triggers the callback
		// once with its own message and makes the method return null. Later fields are not
		// examined. Values that pass are stored untrimmed.
		String licence = intent.getStringExtra(AbstractISWebService.EXTRA_LICENCE);

		if (licence == null || licence.trim().length() == 0)
		{
			LogUtils.e(TAG, "licenceModelFromIntent(I,ILMFI): MISSING or EMPTY licence");

			iLicenceModelFromIntent.ILicenceModelFromIntent_OnFailure(getString(world.juicy.virtours.sync.R.string.error_missing_licence));

			return null;
		}

		String hardwareId = intent.getStringExtra(AbstractISWebService.EXTRA_HARDWARE_ID);

		if (hardwareId == null || hardwareId.trim().length() == 0)
		{
			LogUtils.e(TAG, "licenceModelFromIntent(I,ILMFI): MISSING or EMPTY hardwareId");

			iLicenceModelFromIntent.ILicenceModelFromIntent_OnFailure(getString(world.juicy.virtours.sync.R.string.error_missing_hardwareid));

			return null;
		}

		String operatingSystem = intent.getStringExtra(AbstractISWebService.EXTRA_OS);

		if (operatingSystem == null || operatingSystem.trim().length() == 0)
		{
			LogUtils.e(TAG, "licenceModelFromIntent(I,ILMFI): MISSING or EMPTY operatingSystem");

			iLicenceModelFromIntent.ILicenceModelFromIntent_OnFailure(getString(world.juicy.virtours.sync.R.string.error_missing_operatingsystem));

			return null;
		}

		String friendlyName = intent.getStringExtra(AbstractISWebService.EXTRA_FRIENDLY_NAME);

		if (friendlyName == null || friendlyName.trim().length() == 0)
		{
			LogUtils.e(TAG, "licenceModelFromIntent(I,ILMFI): MISSING or EMPTY friendlyName");

			iLicenceModelFromIntent.ILicenceModelFromIntent_OnFailure(getString(world.juicy.virtours.sync.R.string.error_missing_friendlyname));

			return null;
		}

		String versionName = intent.getStringExtra(AbstractISWebService.EXTRA_VERSION_NAME);

		if (versionName == null || versionName.trim().length() == 0)
		{
			LogUtils.e(TAG, "licenceModelFromIntent: MISSING or EMPTY versionName");

			iLicenceModelFromIntent.ILicenceModelFromIntent_OnFailure(getString(world.juicy.virtours.sync.R.string.error_missing_versionname));

			return null;
		}

		// This point is reached only when all five fields are non-blank; the callback has not been
		// called.
		return new LicenceModel(licence, hardwareId, operatingSystem, friendlyName, versionName);
	}

	/**
	 * Listener interface
	 */
	interface ILicenceModelFromIntent
	{
		/**
		 * Called at most once per licenceModelFromIntent call, with a localized message, just
		 * before that call returns null.
		 */
		void ILicenceModelFromIntent_OnFailure(String errorDescription);
	}

	/**
	 * Supplied by the concrete service and passed to the inherited login together with the
	 * username and password.
	 */
	protected abstract ProductType getProductType();
}
