/*
 * Checks the current user's license for this device against the web service and reports the
 * outcome to Unity. The constructor gathers the user and product class from ClientData and the
 * encoded hardware id from DeviceUtilities, then builds a LicenceModel with OS, device name and
 * app version. If any of the three is missing, run sends ManageLicenseCompletedFail at once.
 * Otherwise run starts a license check whose reply arrives through a local broadcast receiver.
 * When activation is required and allowed, an activation starts instead, and a successful
 * activation runs the check again.
 */
package world.juicy.virtours.unityplugin.runnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import world.juicy.unitynativemessages.UnityMessageHelper;
import world.juicy.virtours.sync.model.LicenceModel;
import world.juicy.virtours.sync.model.StorageInfo;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.service.IntentServiceFactory;
import world.juicy.virtours.sync.service.interfaces.ILicenceActivation;
import world.juicy.virtours.sync.service.interfaces.ILicenceCheck;
import world.juicy.virtours.unityplugin.service.ApplicationUtils;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.DeviceUtilities;
import world.juicy.virtours.unityplugin.service.ISWebService;

public class LicenseManagementRunnable extends AbstractUnityHelperRunnable implements ILicenceCheck, ILicenceActivation {

    /**
     * When true, a check that requires activation with a positive activationResult starts an
     * activation instead of reporting invalid.
     */
    private final boolean automaticActivation;
    private BroadcastReceiver licenseCheckBroadcastReceiver;
    private final LicenceModel licenseModel;
    /**
     * userId and licenseModel are set together or both left null, and run only proceeds when both
     * are present.
     */
    private final String userId;
    private BroadcastReceiver licenseActivationBroadcastReceiver;
    /**
     * Unity method names. The Ok payload is the application token; Fail carries the service
     * message or a fixed text, and Invalid carries a fixed text such as "unavailable".
     */
    private static final String CALLBACK_COMPLETED_OK = "ManageLicenseCompletedOk";
    private static final String CALLBACK_COMPLETED_FAIL = "ManageLicenseCompletedFail";
    private static final String CALLBACK_COMPLETED_INVALID = "ManageLicenseCompletedInvalid";
    private static final String CALLBACK_NEEDS_REAUTHENTICATION = "ManageLicenseNeedsReauthentication";
    private static final String CALLBACK_FORCE_LOGOUT = "ManageLicenseForcedLogout";


    public LicenseManagementRunnable(Context context, boolean automaticActivation, String unityListenerNodeName) {
        super(context, unityListenerNodeName);
        this.automaticActivation = automaticActivation;
        // ClientData is read once here, so a user or product class set after construction is not
        // seen by this instance.
        User user = ClientData.getInstance(context).getCurrentUser();
        String licence = ClientData.getInstance(context).getProductClass();
        String encodedHardwareId = DeviceUtilities.getEncodedHardwareUID(context);

        if (user != null && licence != null && encodedHardwareId != null) {
            userId = user.getMobileServicesUserId();
            // For example, Android 13 on API level 33 gives "13 (33)"; friendlyName joins
            // manufacturer and model with a space.
            String osName = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
            String friendlyName = Build.MANUFACTURER + " " + Build.MODEL;
            String version = ApplicationUtils.getApplicationVersionString(context);
            licenseModel = new LicenceModel(licence, encodedHardwareId, osName, friendlyName, version);

        } else {
            userId = null;
            licenseModel = null;
        }
    }

    @Override
    public void run() {
        if (userId != null && licenseModel!= null) {
            doCheckLicense();
        } else {
            UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, "no user or licenseType specified in ClientData, or encodedHardwareId was not retrievable");
        }
    }


    /**
     * Check and activation replies use separate receivers and fields, so unregistering one never
     * touches the other.
     */
    private void registerCheckReceiver() {
        Context context = getContext();
        licenseCheckBroadcastReceiver = IntentServiceFactory.checkLicenceBR(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(licenseCheckBroadcastReceiver, IntentServiceFactory.checkLicenceIF());
    }

    /**
     * Clearing the field makes repeated calls no-ops; an IllegalArgumentException for an already
     * removed receiver is ignored.
     */
    private void unregisterCheckReceiver() {
        Context context = getContext();
        if (licenseCheckBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(licenseCheckBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                //expected
            }
            licenseCheckBroadcastReceiver = null;
        }
    }

    private void registerActivationReceiver() {
        Context context = getContext();
        licenseActivationBroadcastReceiver = IntentServiceFactory.activateLicenceBR(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(licenseActivationBroadcastReceiver, IntentServiceFactory.activateLicenceIF ());
    }

    private void unregisterActivationReceiver() {
        Context context = getContext();
        if (licenseActivationBroadcastReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(licenseActivationBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                //expected
            }
            licenseActivationBroadcastReceiver = null;
        }
    }


    /**
     * The receiver is registered before the action starts, so the reply is not missed; the model
     * goes out as separate fields along with userId.
     */
    private void doCheckLicense() {
        registerCheckReceiver();
        IntentServiceFactory.startActionCheckLicence(getContext(), ISWebService.class,userId, licenseModel.getLicenceType(), licenseModel.getHardwareId(), licenseModel.getOperatingSystem(), licenseModel.getFriendlyName(), licenseModel.getVersionName());
    }

    //region Implemented Abstract Methods

    /*
     * Check Licence
     */
    @Override
    public void ILicenceCheck_OnFailure(String msg) {
        unregisterCheckReceiver();
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, msg);
    }

    @Override
    public void ILicenceCheck_OnUnavailable(String msg) {
        unregisterCheckReceiver();
        // The service message is dropped, and Unity gets the fixed text "unavailable".
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_INVALID, "unavailable");
    }

    @Override
    public void ILicenceCheck_OnRequiresActivation(int activationResult, String msg) {
        unregisterCheckReceiver();
        // Activation runs only when automaticActivation is true and activationResult is above
        // zero. A result of 1 starts it; 0, a negative value, or automatic activation turned off
        // reports "activation needed".
        if (automaticActivation && activationResult > 0) {
            registerActivationReceiver();
            IntentServiceFactory.startActionActivateLicence(getContext(), ISWebService.class,userId, licenseModel.getLicenceType(), licenseModel.getHardwareId(), licenseModel.getOperatingSystem(), licenseModel.getFriendlyName(), licenseModel.getVersionName());
        } else {
            UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_INVALID, "activation needed");
        }
    }

    @Override
    public void ILicenceCheck_OnSuccess(StorageInfo storageInfo, String applicationToken) {
        unregisterCheckReceiver();
        // The application token from the check becomes the payload of the Ok message.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_OK, applicationToken);
    }

    @Override
    public void ILicenceCheck_On403() {
        unregisterCheckReceiver();
        // A 403 reply asks Unity to reauthenticate, with an empty payload.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_NEEDS_REAUTHENTICATION, "");
    }

    @Override
    public void ILicenceCheck_OnForcedLogout() {
        unregisterCheckReceiver();
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_FORCE_LOGOUT, "");
    }

    /*
     * Activation
     */
    @Override
    public void ILicenceActivation_OnFailure(String msg) {
        unregisterActivationReceiver();
        // The service message is replaced by the fixed text "failure".
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_FAIL, "failure");
    }

    @Override
    public void ILicenceActivation_OnUnavailable(String msg) {
        unregisterActivationReceiver();
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_INVALID, "unavailable");
    }

    @Override
    public void ILicenceActivation_OnRequiresActivation(int activationResult, String msg) {
        unregisterActivationReceiver();
        // A second activation request is reported as invalid rather than starting another
        // activation.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_COMPLETED_INVALID, "activation needed");
    }

    @Override
    public void ILicenceActivation_OnSuccess() {
        unregisterActivationReceiver();
        // After activation the license is checked again, and that check's reply decides which
        // message Unity gets.
        doCheckLicense();
    }

    @Override
    public void ILicenceActivation_On403() {
        unregisterActivationReceiver();
        // Sends the same reauthentication message as a 403 during the check.
        UnityMessageHelper.sendMessageToUnity(getUnityListenerNodeName(), CALLBACK_NEEDS_REAUTHENTICATION, "");
    }
    //endregion
}
