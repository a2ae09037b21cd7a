package world.juicy.virtours.sync.service.interfaces;

import world.juicy.virtours.sync.model.appservice.WSResponse;

/**
 * Callback interface for server "isalive" check
 */
public interface IIsAlive {

    /**
     * Called when the request completes successfully
     */
    void IIsAlive_OnSuccess();

    /**
     * Called when a connection or authorization issue prevented
     * the server activity from returning successfully.
     * May include messages to be shown to the user.
     * @param error type of error
     * @param wsResponse the message retrieved from the webservice
     */
    void IIsAlive_OnNotAlive(String error, WSResponse wsResponse);
    /**
     * Called when a connection error prevented the check from completing successfully:<br>
     * Possible errors include:
     * <ul>
     * <li>No internet connection</li>
     * <li>Server doesn't respond</li>
     * </ul>
     *
     * @param message a human-readable error message
     */
    void IIsAlive_OnFailure(String message);
}
