/*
 * Immutable holder for a licence's type, hardware id, operating system, friendly name and version
 * name, all set once in the constructor and read through getters.
 */
package world.juicy.virtours.sync.model;

public class LicenceModel {

  private String mLicenceType;
  private String mHardwareId;
  private String mOperatingSystem;
  private String mFriendlyName;
  private String mVersionName;

  /**
   * Stores the arguments as given, including nulls, with no validation.
   */
  public LicenceModel(String licenceType, String hardwareId, String operatingSystem, String friendlyName, String versionName) {
    mLicenceType = licenceType;
    mHardwareId = hardwareId;
    mOperatingSystem = operatingSystem;
    mFriendlyName = friendlyName;
    mVersionName = versionName;
  }

  public String getFriendlyName() {
    return mFriendlyName;
  }

  public String getHardwareId() {
    return mHardwareId;
  }

  public String getLicenceType() { return mLicenceType; }

  public String getOperatingSystem() {
    return mOperatingSystem;
  }

  public String getVersionName() {
    return mVersionName;
  }
}
