package world.juicy.virtours.sync.service.interfaces;

/**
 * Callback interface for full synchronization actions
 */
public interface IFullSync {

    /**
     * Called when new data has been downloaded successfully
     */
    void IFullSync_OnSuccess();

    /**
     * Called when a connection or authorization issue prevented
     * the data from downloading successfully.
     *
     * @param message the error message
     * @param code    the errorcode
     */
    void IFullSync_OnFailure(String message, int code);

    /**
     * Called when a token refresh attempt has failed
     *
     * @param message the error message
     */
    @SuppressWarnings("EmptyMethod")
    void IFullSync_OnReauthenticationNeeded(String message);

    /**
     * Used to update the progress
     * and message shown to the user
     * @param update the current status
     */
    void IFullSync_OnUpdate(String update);
}
