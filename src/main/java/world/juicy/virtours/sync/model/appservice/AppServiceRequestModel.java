/*
 * Immutable holder for the product class, version name and client URL sent together in an
 * app-service request; values are set once in the constructor and have no setters.
 */
package world.juicy.virtours.sync.model.appservice;

public class AppServiceRequestModel {

	private String mProductClass;
	private String mVersionName;
	private String mClientUrl;

	public AppServiceRequestModel(String productClass, String versionName, String clientUrl) {
		mProductClass = productClass;
		mVersionName = versionName;
		mClientUrl = clientUrl;
	}

	public String getClientUrl() { return mClientUrl; }

	public String getProductClass() { return mProductClass; }

	public String getVersionName() { return mVersionName; }
}
