/*
 * Turns server JSON into model objects: Gson trees become StorageInfo and User, and the body of a
 * WSResponse yields its error text. No method throws; each logs through LogUtils and returns null
 * or false on bad input, so callers must check the result. parseUser fills a User that the caller
 * supplies step by step, so after a false return that User may already hold the fields set before
 * the failing check.
 */
package world.juicy.virtours.sync.connection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.virtours.sync.model.StorageInfo;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.model.appservice.WSResponse;
import world.juicy.virtours.sync.model.core.enums.CameraModel;
import world.juicy.virtours.sync.utils.LogUtils;

public class Parser {

  /**
   * Any missing field, wrong type or non-object input throws inside the try block; the exception
   * is logged and the method returns null.
   */
  public static StorageInfo parseStorageInfo(JsonElement jsonElement) {

    StorageInfo storageInfo = null;

    try {
      JsonObject jsonObject = jsonElement.getAsJsonObject();

      boolean storageAvailable = jsonObject.get("storageAvailable").getAsBoolean();
      long storageLimit = jsonObject.get("storageLimit").getAsLong();
      long storageUsage = jsonObject.get("storageUsage").getAsLong();

      // The constructor takes limit, usage and then availability, which is not the order the
      // fields are read above.
      storageInfo = new StorageInfo(storageLimit, storageUsage, storageAvailable);

    } catch (Exception e) {
      LogUtils.e("Parser","parseStorageInfo: " + e.getLocalizedMessage(), e);
    }

    return storageInfo;
  }

  /**
   * Returns the string in the body's 'error' field, or null when the body is not JSON or has no
   * such field.
   */
  public static String parseWSResponse(WSResponse wsResponse) {

    String wsResponseBody = wsResponse.getBody();

    JSONObject jsonObject;

    try {
      jsonObject = new JSONObject(wsResponseBody);

    } catch (JSONException e) {
      // A body such as plain text fails here and gives null before any field lookup.
      LogUtils.e("Parser","parseWSResponse: wsResponse does not contain JSON (" + wsResponse + ")");
      return null;
    }

    // Stays null when the field is absent, so a null result does not tell "not JSON" apart from
    // "no error".
    String error = null;

    try {
      error = jsonObject.getString("error");

    } catch (JSONException e) {
      LogUtils.e(
          "Parser",
          "parseWSResponse: JSON wsResponse does not contain 'error' field (" + wsResponse + ")"
      );
    }

    return error;
  }

  /**
   * Copies the account fields from rootElement into user and returns true only when every required
   * field passes its check.
   */
  public static boolean parseUser(JsonElement rootElement, User user) {

    if (!rootElement.isJsonObject()) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser(JS, U): root is not a JSON Object");
      return false;
    }

    JsonObject rootJSONObject = rootElement.getAsJsonObject();

    if (!rootJSONObject.has("userId")) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser(JS, U): User element is missing the 'userId' field");
      return false;
    }

    // Each value is written as soon as its check passes; a later failed check returns false with
    // these earlier values already set.
    user.setMobileServicesUserId(rootJSONObject.get("userId").getAsString());

    if (!rootJSONObject.has("token")) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser(JS, U): User element is missing the 'token' field");
      return false;
    }

    user.setMobileServicesToken(rootJSONObject.get("token").getAsString());

    if (!rootJSONObject.has("email")) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser(JS, U): User element is missing the 'email' field");
      return false;
    }

    user.setUsername(rootJSONObject.get("email").getAsString());

    if (!rootJSONObject.has("fullname")) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser(JS, U): User element is missing the 'fullname' field");
      return false;
    }

    // A JSON null fullname becomes the empty string, while a missing key rejects the whole user.
    JsonElement jsonElementFullname = rootJSONObject.get("fullname");
    if(jsonElementFullname.isJsonNull())
      user.setFullname((""));
    else
      user.setFullname(jsonElementFullname.getAsString());

    if (!rootJSONObject.has("ownerId")) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser(JS, U): User element is missing the 'ownerId' field");
      return false;
    }

    JsonElement jsonElementOwnerId = rootJSONObject.get("ownerId");
    // A JSON null owner id is stored as 0, the same value as User.INVALID_OWNER.
    if(jsonElementOwnerId.isJsonNull())
      user.setOwnerId(0);
    else
      user.setOwnerId(jsonElementOwnerId.getAsLong());

    if (!rootJSONObject.has("ownerGroupId")) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser(JS, U): User element is missing the 'ownerGroupId' field");
      return false;
    }

    JsonElement jsonElementOwnerGroupId = rootJSONObject.get("ownerGroupId");
    if(jsonElementOwnerGroupId.isJsonNull())
      user.setOwnerGroupId(0);
    else
      user.setOwnerGroupId(jsonElementOwnerGroupId.getAsLong());

    if (!rootJSONObject.has("options")) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser: User element is missing the 'options' field");
      return false;
    }

    // options must be present and non-null; getAsJsonObject below also requires it to be a JSON
    // object.
    if (rootJSONObject.get("options").isJsonNull()) {
      LogUtils.e(Parser.class.getSimpleName(),"parseUser: 'options' field is null");
      return false;

    } else {
      JsonObject jsonObjectOptions = rootJSONObject.getAsJsonObject("options");

      if (!jsonObjectOptions.has("cameras")) {
        LogUtils.e(Parser.class.getSimpleName(),"parseUser: User element is missing the 'cameras' field");
        return false;
      }

      // Null array entries are skipped; each other entry is turned into a CameraModel by
      // fromString and appended to the user's list.
      JsonElement jsonElementCameras = jsonObjectOptions.get("cameras");
      if (jsonElementCameras.isJsonArray()) {
        JsonArray jsonArrayCameras = jsonElementCameras.getAsJsonArray();
        for (int i = 0; i < jsonArrayCameras.size(); i++) {
          JsonElement jsonElementCamera = jsonArrayCameras.get(i);
          if (!jsonElementCamera.isJsonNull()) {
            user.addCamera(CameraModel.fromString(jsonElementCamera.getAsString()));
          }
        }
      } else {
        LogUtils.e(Parser.class.getSimpleName(),"parseUser: 'cameras' field is not an array");
        return false;
      }

      // languagesSupported and languageDefault are read from the root object, not from options,
      // even though these checks sit inside the options branch.
      if (!rootJSONObject.has("languagesSupported")) {
        LogUtils.e(Parser.class.getSimpleName(),"parseUser: 'languagesSupported' is not defined");
        return false;
      }

      JsonElement jsonElementLanguagesSupported = rootJSONObject.get("languagesSupported");

      if (jsonElementLanguagesSupported.isJsonArray()) {
        JsonArray jsonArrayLanguagesSupported = jsonElementLanguagesSupported.getAsJsonArray();
        // The array is turned back into text and parsed again by User, which keeps its own copy as
        // a String array.
        String languagesSupportedString = jsonArrayLanguagesSupported.toString();
        user.setLanguagesSupportedFromJsonArrayString(languagesSupportedString);
      } else {
        LogUtils.e(Parser.class.getSimpleName(),"parseUser: 'languagesSupported' field is not an array");
        return false;
      }

      if (!rootJSONObject.has("languageDefault")) {
        LogUtils.e(Parser.class.getSimpleName(),"parseUser: 'languageDefault' is not defined");
        return false;
      }

      JsonElement jsonElementLanguageDefault = rootJSONObject.get("languageDefault");

      if (jsonElementLanguageDefault.isJsonNull()) {
        LogUtils.e(Parser.class.getSimpleName(),"parseUser: 'languageDefault' field is null");
        return false;
      }

      user.setLanguageDefault(jsonElementLanguageDefault.getAsString());

      // faceBlurring is optional and defaults to false when it is absent from options.
      if (!jsonObjectOptions.has("faceBlurring")) {
        user.setFaceBlurringEnabled(false);
      } else {
        JsonElement fbElement = jsonObjectOptions.get("faceBlurring");
        boolean faceBlurringEnabled = fbElement.getAsBoolean();
        user.setFaceBlurringEnabled(faceBlurringEnabled);
      }
    }

    // The raw JSON is stored only once every check has passed.
    user.setSourceJson(rootElement.toString());

    return true;
  }

}
