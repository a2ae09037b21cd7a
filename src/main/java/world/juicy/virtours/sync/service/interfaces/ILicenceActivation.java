package world.juicy.virtours.sync.service.interfaces;

/**
 * Callback interface for activating a (new) license
 */
public interface ILicenceActivation {

    /**
     * Called when the request completes successfully
     */
    void ILicenceActivation_OnSuccess();

    /**
     * Called when activation requires a server-side action.
     *
     * @param errorCode    the error code
     * @param errorMessage the message retrieved from the webservice
     */
    void ILicenceActivation_OnRequiresActivation(int errorCode, String errorMessage);

    /**
     * Called when a connection or authorization issue prevented
     * the server activity from returning successfully.
     * May include messages to be shown to the user.
     *
     * @param message a human-readable error message
     */
    void ILicenceActivation_OnUnavailable(String message);

    /**
     * Called when the activation limit has been
     * reached.
     */
    void ILicenceActivation_On403();

    /**
     * Called when a connection error prevented the activation from completing successfully:
     * <ul>
     * <li>No internet connection</li>
     * <li>Server doesn't respond</li>
     * </ul>
     *
     * @param message a human-readable error message
     */
    void ILicenceActivation_OnFailure(String message);
}
