/*
 * A response type that adds an error message to the code, message and body taken from another
 * response; nothing else about that response changes.
 */
package world.juicy.virtours.sync.model.appservice;

public class WSNotAliveResponse extends WSResponse {

	private final String mErrorMessage;

	/**
	 * Copies code, message and body, and keeps the "error" text of the server's answer.
	 */
	public WSNotAliveResponse(WSResponse WSResponse, String errorMessage) {
		super(WSResponse.getCode(), WSResponse.getMessage(), WSResponse.getBody());
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
