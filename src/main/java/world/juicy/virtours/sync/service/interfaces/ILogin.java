package world.juicy.virtours.sync.service.interfaces;

/**
 * Callback interface for login actions
 */
public interface ILogin {

    /**
     * Called when the login completes successfully
     */
    void ILogin_OnSuccess(String token);

    /**
     * Called when a connection error prevented the login from completing successfully:
     * <ul>
     * <li>No internet connection</li>
     * <li>Server doesn't respond</li>
     * </ul>
     *
     * @param message a human readable error message
     */
    void ILogin_OnFailure(String message);
}
