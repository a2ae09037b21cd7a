package world.juicy.virtours.sync.service.interfaces;

import world.juicy.virtours.sync.model.StorageInfo;

/**
 * Callback interface for licence check actions
 */
public interface ILicenceCheck {

    /**
     * Called when the request completes successfully
     *
     * @param storageInfo a {@link StorageInfo} object with the available
     *                    storage information
     * @param message     the optional message from the WebService
     */
    void ILicenceCheck_OnSuccess(StorageInfo storageInfo, String message);

    /**
     * Called when checking the license requires a server-side action.
     *
     * @param errorCode    the error code
     * @param errorMessage the message retrieved from the webservice
     */
    void ILicenceCheck_OnRequiresActivation(int errorCode, String errorMessage);

    /**
     * Called when checking your license requires a server-side action but a connection error prevented it.
     * May include messages to be shown to the user.
     *
     * @param message a human-readable error message
     */
    void ILicenceCheck_OnUnavailable(String message);

    /**
     * Called when the user must be logged out.
     */
    void ILicenceCheck_OnForcedLogout();

    /**
     * Called when a connection error prevented the licence check from completing successfully:<br>
     * Possible errors include:
     * <ul>
     * <li>No internet connection</li>
     * <li>Server doesn't respond</li>
     * </ul>
     *
     * @param message a human-readable error message
     */
    void ILicenceCheck_OnFailure(String message);

    /**
     * Called when the activation limit has been
     * reached.
     */
    void ILicenceCheck_On403();
}
