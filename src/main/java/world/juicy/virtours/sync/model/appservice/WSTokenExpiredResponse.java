/*
 * Re-types a web-service response as token-expired, copying its code, message and body unchanged.
 */
package world.juicy.virtours.sync.model.appservice;

public class WSTokenExpiredResponse extends WSResponse {

	public WSTokenExpiredResponse(WSResponse WSResponse) {
		super(WSResponse.getCode(), WSResponse.getMessage(), WSResponse.getBody());
	}
}
