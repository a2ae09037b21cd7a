/*
 * Re-types a web-service response as a login result, copying its code, message and body.
 */
package world.juicy.virtours.sync.model.appservice;

public class WSLoginResponse extends WSResponse {

	public WSLoginResponse(WSResponse WSResponse) {
		super(WSResponse.getCode(), WSResponse.getMessage(), WSResponse.getBody());
	}
}
