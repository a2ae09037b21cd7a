/*
 * Extends a web-service response with a licence count, a server message and a force-logout flag,
 * copying the code, message and body from an existing response.
 */
package world.juicy.virtours.sync.model.appservice;

public class WSLicenceResponse extends WSResponse {

	private int mLicenceCount;
	private String mServerMessage;
	private boolean mForceLogout;

	/**
	 * Parcelling uses the inherited writeToParcel, which writes only code, message and body, so
	 * the licence count, server message and logout flag do not survive a parcel round trip.
	 */
	public WSLicenceResponse(WSResponse WSResponse, int licenceCount, String serverMessage, boolean forceLogout) {
		super(WSResponse.getCode(), WSResponse.getMessage(), WSResponse.getBody());
		mLicenceCount = licenceCount;
		mServerMessage = serverMessage;
		mForceLogout = forceLogout;
	}

	public int getLicenceCount() {
		return mLicenceCount;
	}

	public String getServerMessage() {
		return mServerMessage;
	}

	public boolean shouldForceLogout() {
		return mForceLogout;
	}
}
