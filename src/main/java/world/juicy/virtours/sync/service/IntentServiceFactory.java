/*
 * Starts the sync services and carries their results back to callers as Android intents. Each
 * start method builds an explicit intent naming the service class and an action string, then calls
 * startService, except blob sync, which is sent as a broadcast to
 * BlobSynchronizationWakefulBroadcastReceiver. Results come back as LocalBroadcastManager
 * broadcasts built by the sender methods at the end of the class. A caller registers the receiver
 * from a *BR method together with the filter from the matching *IF method, and the receiver turns
 * each intent into a call on a listener interface. No state is shared; sender, filter and receiver
 * are tied together only by action strings and extra keys that must match exactly, and a receiver
 * registered after a local broadcast is sent does not get it.
 */
package world.juicy.virtours.sync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import world.juicy.virtours.sync.model.StorageInfo;
import world.juicy.virtours.sync.model.appservice.WSResponse;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.sync.service.interfaces.IBlobSync;
import world.juicy.virtours.sync.service.interfaces.IFullSync;
import world.juicy.virtours.sync.service.interfaces.IIsAlive;
import world.juicy.virtours.sync.service.interfaces.ILicenceActivation;
import world.juicy.virtours.sync.service.interfaces.ILicenceCheck;
import world.juicy.virtours.sync.service.interfaces.ILogin;

/**
 * Holds only static helpers and no fields, so calls from any component act on the same string
 * contract and need no instance.
 */
public class IntentServiceFactory {

	public static void startActionIsAlive(Context cx, Class<?> c)
	{
		// Short form of the call below, with shortTimeout fixed to false.
		startActionIsAlive(cx, c, false);
	}

	/**
	 * Results are delivered to {@link IIsAlive} through {@link #isAliveBR(IIsAlive)}.
	 *
	 * @param cx
	 */
	public static void startActionIsAlive(Context cx, Class<?> c, boolean shortTimeout)
	{
		// The intent names the class c explicitly, so Android delivers it only to that service;
		// the action string tells the service which job to run.
		Intent intent = new Intent(cx, c);
		intent.setAction("world.juicy.virtours.sync.service.action.isAlive");
		// The flag is sent as a boolean extra; startService returns at once, so any outcome
		// arrives later through isAlive result broadcasts and never as a return value.
		intent.putExtra("world.juicy.virtours.sync.service.extra.shorttimeout", shortTimeout);
		cx.startService(intent);
	}

	/**
	 * @param cx
	 * @param userId
	 * @param passCode
	 * @param hardwareId
	 * @param os
	 * @param friendlyName
	 */
	public static void startActionCheckLicence(Context cx, Class<?> c,
			String userId, String passCode, String hardwareId, String os,
			String friendlyName, String versionname)
	{
		// The extras here match those of startActionActivateLicence below, and only the action
		// string differs, so a key added to one usually has to be added to the other and to the
		// service that reads them.
		Intent intent = new Intent(cx, c);
		intent.setAction("world.juicy.virtours.sync.service.action.checkLicence");
		intent.putExtra("world.juicy.virtours.sync.service.extra.userId", userId);
		// The passCode argument is stored under the "licence" key, not under a key named after the
		// parameter.
		intent.putExtra("world.juicy.virtours.sync.service.extra.licence", passCode);
		intent.putExtra("world.juicy.virtours.sync.service.extra.hardwareId", hardwareId);
		intent.putExtra("world.juicy.virtours.sync.service.extra.os", os);
		intent.putExtra("world.juicy.virtours.sync.service.extra.friendlyName", friendlyName);
		intent.putExtra("world.juicy.virtours.sync.service.extra.versionname", versionname);

		// Outcomes come back as one of the six actions listed in checkLicenceIF and are decoded by
		// checkLicenceBR.
		cx.startService(intent);
	}

	/**
	 * @param cx
	 * @param userId
	 * @param passCode
	 * @param hardwareId
	 * @param os
	 * @param friendlyName
	 */
	public static void startActionActivateLicence(Context cx, Class<?> c,
			String userId, String passCode, String hardwareId, String os,
			String friendlyName, String versionname)
	{
		// Sends the same six extras under the same keys as the licence check, but with the
		// activateLicence action; results match the five actions in activateLicenceIF.
		Intent intent = new Intent(cx, c);
		intent.setAction("world.juicy.virtours.sync.service.action.activateLicence");
		intent.putExtra("world.juicy.virtours.sync.service.extra.userId", userId);
		intent.putExtra("world.juicy.virtours.sync.service.extra.licence", passCode);
		intent.putExtra("world.juicy.virtours.sync.service.extra.hardwareId", hardwareId);
		intent.putExtra("world.juicy.virtours.sync.service.extra.os", os);
		intent.putExtra("world.juicy.virtours.sync.service.extra.friendlyName", friendlyName);
		intent.putExtra("world.juicy.virtours.sync.service.extra.versionname", versionname);

		cx.startService(intent);
	}

	/**
	 * @param cx
	 * @param language
	 *            not sent when null
	 * @param dataDirectoryName
	 *            not sent when null
	 */
	public static void startActionFullSync(Context cx, Class<?> c, String language, String dataDirectoryName)
	{
		Intent intent = new Intent(cx, c);
		intent.setAction("world.juicy.virtours.sync.service.action.full_sync");
		// A null argument leaves the extra out entirely instead of storing a null, so hasExtra is
		// false for it on the service side.
		if (language != null)
			intent.putExtra("world.juicy.virtours.sync.service.extra.language", language);
		if (dataDirectoryName != null)
			intent.putExtra("world.juicy.virtours.sync.service.AbstractISSynchronization.Extra.DATA_DIRECTORY_NAME", dataDirectoryName);

		// Progress, success, failure and re-authentication requests come back through the four
		// actions in fullSyncIF.
		cx.startService(intent);
	}

	/**
	 * @param cx
	 * @param username
	 * @param password
	 */
	public static void startActionLogin(Context cx, Class<?> c, String username, String password)
	{
		Intent intent = new Intent(cx, c);
		// Username and password travel as plain string extras inside the intent handed to
		// startService.
		intent.setAction("world.juicy.virtours.sync.service.action.login");
		intent.putExtra("world.juicy.virtours.sync.service.extra.username", username);
		intent.putExtra("world.juicy.virtours.sync.service.extra.password", password);
		cx.startService(intent);
	}

	public static void startActionBlobSync(Context context,
			Class<? extends AbstractBlobIntentService> c,
			String dataDirectoryName, String commonId, String sessionTag)
	{
		// Both flags default to false, so the receiver gets NOTIFICATION and SKIP_OBSOLETE_REMOVAL
		// as false.
		startActionBlobSync(context, c, dataDirectoryName, commonId, sessionTag,false,false);
	}

	/**
	 * The service is not started directly: its class name is handed to
	 * {@link BlobSynchronizationWakefulBroadcastReceiver}, which starts it.
	 */
	public static void startActionBlobSync(Context context,
			Class<? extends AbstractBlobIntentService> c,
			String dataDirectoryName, String commonId, String sessionTag, boolean isVirtualTour_or_Media,
			boolean skipObsoleteRemoval)
	{
		// The service class travels only as its fully qualified name in a string extra, because
		// the intent itself is aimed at the receiver and not at the service.
		String className = c.getName();
		// An explicit intent for BlobSynchronizationWakefulBroadcastReceiver, sent with
		// Context.sendBroadcast rather than LocalBroadcastManager, so only that receiver class
		// gets it.
		Intent intent = new Intent(context, BlobSynchronizationWakefulBroadcastReceiver.class);
		intent.putExtra("world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.SERVICE_CLASS_NAME", className);
		intent.putExtra("world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.SESSION_TAG", sessionTag);
		intent.putExtra("world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.DATA_DIRECTORY_NAME", dataDirectoryName);
		intent.putExtra("world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.COMMON_ID", commonId);
		// The isVirtualTour_or_Media flag is stored under the NOTIFICATION key.
		intent.putExtra("world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.NOTIFICATION", isVirtualTour_or_Media);
		intent.putExtra("world.juicy.virtours.sync.service.BlobSynchronizationWakefulBroadcastReceiver.Extra.SKIP_OBSOLETE_REMOVAL", skipObsoleteRemoval);
		// Every blob result carries the sessionTag given here, so a caller that runs several
		// sessions can tell their results apart in blobSyncBR.
		context.sendBroadcast(intent);
	}

	public static void stopActionBlobSync(Context context,
			Class<? extends AbstractBlobIntentService> c)
	{
		// Passes a null session tag, so the stop intent carries no STOP_SESSIONTAG extra.
		stopActionBlobSync(context, c, null);
	}

	public static void stopActionBlobSync(Context context,
			Class<? extends AbstractBlobIntentService> c, String sessionTag)
	{
		// An implicit intent with only an action, sent over LocalBroadcastManager, so it reaches
		// every receiver in this process registered for that action; the class argument is not put
		// into the intent.
		Intent intent = new Intent("world.juicy.virtours.sync.service.action.blob_sync_stop");
		// With no tag, the intent has no STOP_SESSIONTAG extra at all, and a reader calling
		// getStringExtra for it gets null.
		if (sessionTag != null)
			intent.putExtra("world.juicy.virtours.sync.service.AbstractBlobIntentService.Extra.STOP_SESSIONTAG",
					sessionTag);
		// The stop request is a local broadcast and is not sent through the wakeful receiver that
		// started the blob sync.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static IntentFilter isAliveIF()
	{
		// Lists the three isAlive result actions; register it with LocalBroadcastManager alongside
		// isAliveBR, because the senders below send only local broadcasts.
		IntentFilter f = new IntentFilter();
		f.addAction("world.juicy.virtours.sync.service.actionresult.isAlive.failure");
		f.addAction("world.juicy.virtours.sync.service.actionresult.isAlive.notAlive");
		f.addAction("world.juicy.virtours.sync.service.actionresult.isAlive.success");
		return f;
	}

	public static IntentFilter checkLicenceIF()
	{
		// Covers all six licence-check results, including the forced-logout action that the
		// activation filter lacks.
		IntentFilter f = new IntentFilter();
		f.addAction("world.juicy.virtours.sync.service.actionresult.checkLicence403");
		f.addAction("world.juicy.virtours.sync.service.actionresult.checkLicenceFailure");
		f.addAction("world.juicy.virtours.sync.service.actionresult.checkLicenceUnavailable");
		f.addAction("world.juicy.virtours.sync.service.actionresult.checkLicenceRequiresActivation");
		f.addAction("world.juicy.virtours.sync.service.actionresult.checkLicenceActivated");
		f.addAction("world.juicy.virtours.sync.service.actionresult.checkLicenceForceLogout");
		return f;
	}

	public static IntentFilter activateLicenceIF()
	{
		// Five actions, one for each activation sender below; there is no forced-logout case for
		// activation.
		IntentFilter f = new IntentFilter();
		f.addAction("world.juicy.virtours.sync.service.actionresult.activateLicence403");
		f.addAction("world.juicy.virtours.sync.service.actionresult.activateLicenceFailure");
		f.addAction("world.juicy.virtours.sync.service.actionresult.activateLicenceUnavailable");
		f.addAction("world.juicy.virtours.sync.service.actionresult.activateLicenceRequiresActivation");
		f.addAction("world.juicy.virtours.sync.service.actionresult.activateLicenceActivated");
		return f;
	}

	public static IntentFilter fullSyncIF()
	{
		// Full-sync results use the "action.full_sync." prefix rather than the "actionresult."
		// prefix used by the other result filters, so these strings must be kept in step with
		// fullSyncBR and the senders.
		IntentFilter f = new IntentFilter();
		f.addAction("world.juicy.virtours.sync.service.action.full_sync.success");
		f.addAction("world.juicy.virtours.sync.service.action.full_sync.update");
		f.addAction("world.juicy.virtours.sync.service.action.full_sync.failure");
		f.addAction("world.juicy.virtours.sync.service.action.full_sync.needs_reauthentication");
		return f;
	}

	public static IntentFilter loginIF()
	{
		// Two outcomes only: success carries a userId and failure carries a message.
		IntentFilter f = new IntentFilter();
		f.addAction("world.juicy.virtours.sync.service.actionresult.login.failure");
		f.addAction("world.juicy.virtours.sync.service.actionresult.login.success");
		return f;
	}

	public static IntentFilter blobSyncIF()
	{
		// One entry per blob result action; blobSyncBR tests for the same five strings.
		IntentFilter f = new IntentFilter();
		f.addAction("world.juicy.virtours.sync.service.actionresult.blobSyncSuccess");
		f.addAction("world.juicy.virtours.sync.service.actionresult.blobSyncUpdate");
		f.addAction("world.juicy.virtours.sync.service.actionresult.blobSyncUpdateFile");
		f.addAction("world.juicy.virtours.sync.service.actionresult.blobSyncPartialfailure");
		f.addAction("world.juicy.virtours.sync.service.actionresult.blobSyncFailure");
		return f;
	}

	public static BroadcastReceiver isAliveBR(final IIsAlive l)
	{
		// The receiver captures l and calls it on every matching intent, so a null listener throws
		// NullPointerException at the first delivery rather than here.
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A null intent or one with no action is ignored, and an action not tested below
				// falls through all branches without a callback.
				if (intent != null && intent.getAction() != null)
				{
					String a = intent.getAction();
					if (a.equals("world.juicy.virtours.sync.service.actionresult.isAlive.failure"))
					{
						l.IIsAlive_OnFailure(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.isAlive.notAlive"))
					{
						// The not-alive case is the only isAlive result with a Parcelable; it
						// carries the WSResponse put by isAliveNotAlive together with the message.
						l.IIsAlive_OnNotAlive(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"), intent.<WSResponse>getParcelableExtra("world.juicy.virtours.sync.service.extra.wsresponse"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.isAlive.success"))
					{
						l.IIsAlive_OnSuccess();
					}
				}
			}
		};
	}

	public static BroadcastReceiver checkLicenceBR(final ILicenceCheck l)
	{
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null && intent.getAction() != null)
				{
					String a = intent.getAction();
					if (a.equals("world.juicy.virtours.sync.service.actionresult.checkLicence403"))
					{
						// The 403 case reads no extras; checkLicence403 sends none.
						l.ILicenceCheck_On403();
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.checkLicenceFailure"))
					{
						l.ILicenceCheck_OnFailure(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.checkLicenceUnavailable"))
					{
						l.ILicenceCheck_OnUnavailable(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.checkLicenceRequiresActivation"))
					{
						// The default -1 appears only when the value extra is missing;
						// checkLicenceRequiresActivation always puts one, so a value sent by it is
						// passed through unchanged.
						l.ILicenceCheck_OnRequiresActivation(intent.getIntExtra("world.juicy.virtours.sync.service.extra.value", -1),
								intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.checkLicenceForceLogout"))
					{
						// Forced logout carries no extras and exists only for the licence check,
						// not for activation.
						l.ILicenceCheck_OnForcedLogout();
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.checkLicenceActivated"))
					{
						// checkLicenceSuccess adds the storage info only when it is non-null, so
						// in that case the listener receives null here.
						StorageInfo storageInfo = intent.getParcelableExtra("world.juicy.virtours.sync.service.extra.storageinfo");
						// The licence string is always put by checkLicenceSuccess, but it can
						// still be null if the sender passed null.
						String licenseString = intent.getStringExtra("world.juicy.virtours.sync.service.extra.licensestring");
						l.ILicenceCheck_OnSuccess(storageInfo, licenseString);
					}
				}
			}
		};
	}

	public static BroadcastReceiver activateLicenceBR(final ILicenceActivation l)
	{
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null && intent.getAction() != null)
				{
					String a = intent.getAction();
					// The branches mirror checkLicenceBR, with ILicenceActivation callbacks and no
					// forced-logout case.
					if (a.equals("world.juicy.virtours.sync.service.actionresult.activateLicence403"))
					{
						l.ILicenceActivation_On403();
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.activateLicenceFailure"))
					{
						l.ILicenceActivation_OnFailure(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.activateLicenceUnavailable"))
					{
						l.ILicenceActivation_OnUnavailable(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.activateLicenceRequiresActivation"))
					{
						// The same -1 default as the licence check, for an intent sent without the
						// value extra.
						l.ILicenceActivation_OnRequiresActivation(intent.getIntExtra("world.juicy.virtours.sync.service.extra.value", -1),
								intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.activateLicenceActivated"))
					{
						// Activation success passes nothing to the listener, unlike the licence
						// check, which passes StorageInfo and the licence string.
						l.ILicenceActivation_OnSuccess();
					}
				}
			}
		};
	}

	public static BroadcastReceiver fullSyncBR(final IFullSync l)
	{
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null && intent.getAction() != null)
				{
					String a = intent.getAction();
					if (a.equals("world.juicy.virtours.sync.service.action.full_sync.success"))
					{
						l.IFullSync_OnSuccess();
					}
					else if (a.equals("world.juicy.virtours.sync.service.action.full_sync.update"))
					{
						l.IFullSync_OnUpdate(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.action.full_sync.failure"))
					{
						// A missing value extra defaults to 0 here, not to -1 as in the licence
						// receivers; fullSyncFailure always sets it.
						l.IFullSync_OnFailure(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"), intent.getIntExtra("world.juicy.virtours.sync.service.extra.value", 0));
					}
					else if (a.equals("world.juicy.virtours.sync.service.action.full_sync.needs_reauthentication")) {
						// The listener gets back the language that fullSyncNeedsReauthentication
						// put on the intent, which may be null.
						l.IFullSync_OnReauthenticationNeeded(intent.getStringExtra("world.juicy.virtours.sync.service.extra.language"));
					}
				}
			}
		};
	}

	public static BroadcastReceiver loginBR(final ILogin l)
	{
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null && intent.getAction() != null)
				{
					String a = intent.getAction();
					if (a.equals("world.juicy.virtours.sync.service.actionresult.login.success"))
					{
						// The userId comes from the extra set by loginSuccess.
						l.ILogin_OnSuccess(intent.getStringExtra("world.juicy.virtours.sync.service.extra.userId"));
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.login.failure"))
					{
						l.ILogin_OnFailure(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"));
					}
				}
			}
		};
	}

	public static BroadcastReceiver blobSyncBR(final IBlobSync l)
	{
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null && intent.getAction() != null)
				{
					// The session tag is read once before dispatch and passed to every callback;
					// it is null if the sender did not set it, although all blob senders below set
					// it.
					String a = intent.getAction(), sessionTag = intent.getStringExtra("world.juicy.virtours.sync.service.extra.sessionTag");
					if (a.equals("world.juicy.virtours.sync.service.actionresult.blobSyncSuccess"))
					{
						l.IBlobSync_OnSuccess(sessionTag);
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.blobSyncUpdate"))
					{
						// Progress counters default to 0 when absent, so an intent without them
						// reports 0 of 0.
						l.IBlobSync_OnUpdate(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"),
								intent.getLongExtra("world.juicy.virtours.sync.service.extra.current", 0L),
								intent.getLongExtra("world.juicy.virtours.sync.service.extra.total", 0L),
								sessionTag);
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.blobSyncUpdateFile"))
					{
						l.IBlobSync_OnUpdateFile(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"),
								intent.getStringExtra("world.juicy.virtours.sync.service.extra.destinationFile"),
								intent.getLongExtra("world.juicy.virtours.sync.service.extra.current", 0),
								intent.getLongExtra("world.juicy.virtours.sync.service.extra.total", 0),
								sessionTag);
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.blobSyncPartialfailure"))
					{
						// The type travels as the string from BlobOperationType.getValue in
						// blobSyncPartialFailure and is turned back into the enum here, so the two
						// conversions must round-trip.
						l.IBlobSync_OnPartialFailure(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"),
								BlobOperationType.fromString(intent.getStringExtra("world.juicy.virtours.sync.service.extra.type")),
								sessionTag);
					}
					else if (a.equals("world.juicy.virtours.sync.service.actionresult.blobSyncFailure"))
					{
						l.IBlobSync_OnFailure(intent.getStringExtra("world.juicy.virtours.sync.service.extra.message"), sessionTag);
					}
				}
			}
		};
	}

	// result broadcasts sent by the sync services

	/* package */static void isAliveSuccess(Context cx)
	{
		// Each sender below builds an intent whose action matches one entry in an *IF filter and
		// sends it only through LocalBroadcastManager, so it stays inside this process.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.isAlive.success");
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void checkLicenceSuccess(Context cx, StorageInfo s, String l)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.checkLicenceActivated");
		// The Parcelable extra is left out when s is null, which checkLicenceBR then reads as
		// null.
		if (s != null)
			intent.putExtra("world.juicy.virtours.sync.service.extra.storageinfo", s);
		// The licence string is always written, even when l is null.
		intent.putExtra("world.juicy.virtours.sync.service.extra.licensestring", l);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void activateLicenceSuccess(Context cx)
	{
		// Success for activation carries no extras; activateLicenceBR reads none.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.activateLicenceActivated");
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void fullSyncSuccess(Context cx)
	{
		// The "success" action shares the "action.full_sync." prefix listed in fullSyncIF.
		Intent intent = new Intent("world.juicy.virtours.sync.service.action.full_sync.success");
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void loginSuccess(Context cx, String userId)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.login.success");
		// The userId is the only payload; loginBR passes it to ILogin_OnSuccess.
		intent.putExtra("world.juicy.virtours.sync.service.extra.userId", userId);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	public static void blobSyncSuccess(Context cx, String sessionTag)
	{
		// Public, like the other blob senders and loginFailure, while most senders are
		// package-private.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.blobSyncSuccess");
		intent.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", sessionTag);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void fullSyncUpdate(Context cx, String message)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.action.full_sync.update");
		// The message is the only payload, delivered to IFullSync_OnUpdate.
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	public static void blobSyncUpdate(Context cx, String message,
			long current, long total, String sessionTag)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.blobSyncUpdate");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		// current and total are put as long, matching the getLongExtra reads in blobSyncBR;
		// putting them as int would make those reads return the default 0.
		intent.putExtra("world.juicy.virtours.sync.service.extra.current", current);
		intent.putExtra("world.juicy.virtours.sync.service.extra.total", total);
		intent.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", sessionTag);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	public static void blobSyncUpdateFile(Context cx, String message,
			String destinationFile,
			long current, long total, String sessionTag)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.blobSyncUpdateFile");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		// The destination file path is added on top of the fields of blobSyncUpdate.
		intent.putExtra("world.juicy.virtours.sync.service.extra.destinationFile", destinationFile);
		intent.putExtra("world.juicy.virtours.sync.service.extra.current", current);
		intent.putExtra("world.juicy.virtours.sync.service.extra.total", total);
		intent.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", sessionTag);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void blobSyncPartialFailure(Context cx, String message,
			BlobOperationType type, String sessionTag)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.blobSyncPartialfailure");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		// type is dereferenced, so a null type throws NullPointerException before anything is
		// sent.
		intent.putExtra("world.juicy.virtours.sync.service.extra.type", type.getValue());
		intent.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", sessionTag);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void isAliveNotAlive(Context cx, String message, WSResponse response)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.isAlive.notAlive");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		// The response is read back with getParcelableExtra as WSResponse in isAliveBR.
		intent.putExtra("world.juicy.virtours.sync.service.extra.wsresponse", response);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void checkLicence403(Context cx)
	{
		// No extras, matching the 403 branch of checkLicenceBR.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.checkLicence403");
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void checkLicenceUnavailable(Context cx, String message)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.checkLicenceUnavailable");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void checkLicenceRequiresActivation(Context cx, int value, String message)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.checkLicenceRequiresActivation");
		// The int value is read with getIntExtra and default -1 in checkLicenceBR.
		intent.putExtra("world.juicy.virtours.sync.service.extra.value", value);
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void checkLicenceForcedLogout(Context cx)
	{
		// Action checkLicenceForceLogout reaches ILicenceCheck_OnForcedLogout.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.checkLicenceForceLogout");
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void activateLicence403(Context cx)
	{
		// No extras, matching the 403 branch of activateLicenceBR.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.activateLicence403");
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void activateLicenceUnavailable(Context cx, String message)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.activateLicenceUnavailable");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void activateLicenceRequiresActivation(Context cx, int value, String message)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.activateLicenceRequiresActivation");
		// The int value is read with default -1 in activateLicenceBR.
		intent.putExtra("world.juicy.virtours.sync.service.extra.value", value);
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void fullSyncNeedsReauthentication(Context cx, String language)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.action.full_sync.needs_reauthentication");
		// The language is returned to the caller through IFullSync_OnReauthenticationNeeded.
		intent.putExtra("world.juicy.virtours.sync.service.extra.language", language);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void isAliveFailure(Context cx, String message)
	{
		// The message is read back under the same "extra.message" key by isAliveBR.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.isAlive.failure");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void checkLicenceFailure(Context cx, String message)
	{
		// Delivered to ILicenceCheck_OnFailure with this message.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.checkLicenceFailure");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void activateLicenceFailure(Context cx, String message)
	{
		// Delivered to ILicenceActivation_OnFailure with this message.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.activateLicenceFailure");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	/* package */static void fullSyncFailure(Context cx, String message, int value)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.action.full_sync.failure");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		// The int value is read with default 0 in fullSyncBR, so a sender that passes 0 cannot be
		// told apart from a missing extra.
		intent.putExtra("world.juicy.virtours.sync.service.extra.value", value);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	public static void loginFailure(Context cx, String message)
	{
		// Public, unlike most senders here; the message reaches ILogin_OnFailure.
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.login.failure");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}

	public static void blobSyncFailure(Context cx, String message, String sessionTag)
	{
		Intent intent = new Intent("world.juicy.virtours.sync.service.actionresult.blobSyncFailure");
		intent.putExtra("world.juicy.virtours.sync.service.extra.message", message);
		// The sessionTag lets blobSyncBR tell the listener which session failed.
		intent.putExtra("world.juicy.virtours.sync.service.extra.sessionTag", sessionTag);
		LocalBroadcastManager.getInstance(cx).sendBroadcast(intent);
	}
}
