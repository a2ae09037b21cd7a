/*
 * Holds a signed-in account as filled by Parser.parseUser: service credentials, owner and group
 * ids, supported and default languages, allowed camera models, the face-blurring flag and the raw
 * source JSON. Cameras and languages can also be exported and imported as JSON array strings, and
 * the whole object travels between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order, because the parcel carries no field names.
 */
package world.juicy.virtours.sync.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import world.juicy.virtours.sync.model.core.enums.CameraModel;
import world.juicy.virtours.sync.utils.LogUtils;

public class User implements Parcelable {

  public static final String DEFAULT_COMMON_ID = "default";

  private String username;
  private boolean loggedIn;
  private String mobileServicesUserId;
  private String mobileServicesToken;
  private String fullname;
  private long ownerId;
  private long ownerGroupId;
  /**
   * Starts as an empty array rather than null, so the JSON export and writeToParcel work before
   * any languages are set.
   */
  private String[] languagesSupported = new String[]{};
  private String languageDefault;
  private long lastLogin;
  private String avatarBase64;
  /**
   * The list object is never replaced; addCamera, setCamerasFromJsonArrayString and the Parcel
   * constructor all append to it.
   */
  private ArrayList<CameraModel> cameras = new ArrayList<>();
  private boolean faceBlurringEnabled = false;
  private String sourceJson;

  /**
   * Same value Parser stores when the server sends a null owner id.
   */
  public static final long INVALID_OWNER = 0;

  public User() {
  }

  //region Getters

  public String getFullname() {
    return fullname;
  }

  public long getLastLogin() {
    return lastLogin;
  }

  public String getMobileServicesToken() {
    return mobileServicesToken;
  }

  public String getMobileServicesUserId() {
    return mobileServicesUserId;
  }

  public long getOwnerGroupId() {
    return ownerGroupId;
  }

  public long getOwnerId() {
    return ownerId;
  }

  public String getUsername() {
    return username;
  }

  /**
   * Returns the internal array itself, so changes made by a caller show up in this User.
   */
  public String[] getLanguagesSupported() {
    return languagesSupported;
  }

  public String getLanguagesSupportedAsJsonArrayString() {
    JSONArray jsonArray = new JSONArray();
    for(String language : languagesSupported) {
      jsonArray.put(language);
    }
    return jsonArray.toString();
  }

  public String getLanguageDefault() {
    return languageDefault;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public String getAvatarBase64() {
    return avatarBase64;
  }

  /**
   * Each camera is written with getValue, the string form that CameraModel.fromString reads back
   * in setCamerasFromJsonArrayString.
   */
  public String getCamerasAsJsonArrayString() {
    JSONArray jsonArray = new JSONArray();
    for(CameraModel cameraModel : cameras) {
      jsonArray.put(cameraModel.getValue());
    }
    return jsonArray.toString();
  }

  public boolean isFaceBlurringEnabled() {
    return faceBlurringEnabled;
  }

  /**
   * Joins group and owner ids with the platform file separator; for example, ownerGroupId 12 and
   * ownerId 34 give "12/34" on Android.
   */
  public String getCommonId(){
    return ownerGroupId +File.separator +ownerId;
  }

  public String getSourceJson() {
    return sourceJson;
  }

  /**
   * Compares with ==, which matches identical CameraModel constants; a null argument matches only
   * a null entry in the list.
   */
  public boolean isCameraAllowed(CameraModel cameraModel) {
    boolean contained = false;
    for(CameraModel cameraModelInList : cameras) {
      if(cameraModel == cameraModelInList) {
        contained = true;
        break;
      }
    }
    return contained;
  }

  //endregion

  //region Setters

  public void setFullname(String fullname) {
    this.fullname = fullname;
  }

  public void setLastLogin(long lastLogin) {
    this.lastLogin = lastLogin;
  }

  public void setLoggedIn(boolean loggedIn) {
    this.loggedIn = loggedIn;
  }

  public void setMobileServicesToken(String mobileServicesToken) {
    this.mobileServicesToken = mobileServicesToken;
  }

  public void setMobileServicesUserId(String mobileServicesUserId) {
    this.mobileServicesUserId = mobileServicesUserId;
  }

  public void setOwnerGroupId(long ownerGroupId) {
    this.ownerGroupId = ownerGroupId;
  }

  public void setOwnerId(long ownerId) {
    this.ownerId = ownerId;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setAvatarBase64(String avatarBase64) {
    this.avatarBase64 = avatarBase64;
  }

  public void addCamera(CameraModel cameraModel) {
    cameras.add(cameraModel);
  }

  /**
   * Appends to the current cameras without clearing them; if parsing fails partway, the entries
   * read before the error stay in the list.
   */
  public void setCamerasFromJsonArrayString(String jsonArrayString){
    try {
      JSONArray jsonArray = new JSONArray(jsonArrayString);

      for (int i = 0; i < jsonArray.length(); i++) {
        String cameraString = jsonArray.getString(i);
        CameraModel cameraModel = CameraModel.fromString(cameraString);
        cameras.add(cameraModel);
      }

    } catch (Exception e) {
      LogUtils.e("User","setCamerasFromJsonArrayString: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Replaces the whole array with one sized from the parsed JSON; if the text is not valid JSON,
   * the old array is kept. A failure while reading entries leaves the later slots null.
   */
  public void setLanguagesSupportedFromJsonArrayString(String jsonArrayString){
    try {
      JSONArray jsonArray = new JSONArray(jsonArrayString);

      int arraySize = jsonArray.length();

      languagesSupported = new String[arraySize];

      for (int i = 0; i < arraySize; i++) {
        languagesSupported[i] = jsonArray.getString(i);
      }
    }
    catch (Exception e) {
      LogUtils.e("User","setLanguagesSupportedFromJsonArrayString: " + e.getLocalizedMessage(), e);
    }
  }

  public void setLanguageDefault(String languageDefault) {
    this.languageDefault = languageDefault;
  }

  public void setFaceBlurringEnabled(boolean faceBlurringEnabled) {
    this.faceBlurringEnabled = faceBlurringEnabled;
  }

  public void setSourceJson(String sourceJson) {
    this.sourceJson = sourceJson;
  }

  //endregion

  //region Parcelable

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    // writeValue records a type marker with each value, so null strings survive the round trip.
    parcel.writeValue(username);
    parcel.writeByte((byte) (loggedIn ? 1 : 0));
    parcel.writeValue(mobileServicesUserId);
    parcel.writeValue(mobileServicesToken);
    parcel.writeValue(fullname);
    parcel.writeLong(ownerId);
    parcel.writeLong(ownerGroupId);
    // The array's length is written with it, so readArray can rebuild it with the same size.
    parcel.writeArray(languagesSupported);
    parcel.writeValue(languageDefault);
    parcel.writeLong(lastLogin);
    parcel.writeValue(avatarBase64);
    // A count comes before the camera strings, so the reader knows how many strings to read back.
    parcel.writeInt(cameras.size());
    for(CameraModel cameraModel : cameras) {
      parcel.writeString(cameraModel.getValue());
    }
    parcel.writeByte((byte) (faceBlurringEnabled ? 1 : 0));
    parcel.writeValue(sourceJson);
  }

  /**
   * Must read values in exactly the order writeToParcel wrote them; this() runs the field
   * initialisers first, so cameras is an empty list before entries are added.
   */
  protected User(android.os.Parcel in) {
    this();
    this.username = (String) in.readValue(String.class.getClassLoader());
    this.loggedIn = in.readByte() == 1;
    this.mobileServicesUserId = (String) in.readValue(String.class.getClassLoader());
    this.mobileServicesToken = (String) in.readValue(String.class.getClassLoader());
    this.fullname = (String) in.readValue(String.class.getClassLoader());
    this.ownerId = in.readLong();
    this.ownerGroupId = in.readLong();
    Object[] languagesSupported = in.readArray(null);
    // readArray returns Object[], so each entry is cast into a fresh String array.
    this.languagesSupported = new String[languagesSupported.length];
    for(int i = 0; i < languagesSupported.length; i ++) {
      this.languagesSupported[i] = (String) languagesSupported[i];
    }
    this.languageDefault = (String) in.readValue(String.class.getClassLoader());
    this.lastLogin = in.readLong();
    this.avatarBase64 = (String) in.readValue(String.class.getClassLoader());
    int camerasSize = in.readInt();
    // Reads exactly camerasSize strings; for example, a count of 2 runs the loop twice and then
    // stops.
    while(camerasSize-- > 0) {
      CameraModel cameraModel = CameraModel.fromString(in.readString());
      cameras.add(cameraModel);
    }
    this.faceBlurringEnabled = in.readByte() == 1;
    this.sourceJson = (String) in.readValue(String.class.getClassLoader());
  }

  /**
   * Android uses this creator to rebuild User objects and arrays from a Parcel.
   */
  public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
    @Override
    public User createFromParcel(android.os.Parcel source) {
      return new User(source);
    }

    @Override
    public User[] newArray(int size) {
      return new User[size];
    }
  };

  //endregion

}
