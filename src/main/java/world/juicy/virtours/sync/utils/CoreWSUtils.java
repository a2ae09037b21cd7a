/*
 * Turns a failed web-service response into a more specific response type by inspecting its HTTP
 * status and JSON body, and returns null when nothing matches. Only statuses 400 and 401 are
 * examined. Every path that ends without a specialized response logs the reason.
 */
package world.juicy.virtours.sync.utils;

import org.json.JSONObject;

import world.juicy.virtours.sync.model.appservice.WSLicenceResponse;
import world.juicy.virtours.sync.model.appservice.WSLoginResponse;
import world.juicy.virtours.sync.model.appservice.WSNotAliveResponse;
import world.juicy.virtours.sync.model.appservice.WSResponse;
import world.juicy.virtours.sync.model.appservice.WSTokenExpiredResponse;

class CoreWSUtils {

  private static final String TAG = "WSUtils"; 
  /**
   * Compared case-insensitively with the name field of a 401 body.
   */
  private static final String V_TOKEN_EXPIRED = "TokenExpiredError";
  
  private static final String F_MESSAGE = "message";
  private static final String F_ERROR = "error";
  private static final String F_AV_LCS = "licencesAvailable";
  private static final String F_FORCELOGOUT = "forceLogout";
  private static final String F_NAME = "name";  
  

  /**
   * Given a generic response, it returns the more specialized subclass for the response, based on
   * the HTTP response code (400 or 401) and the fields of its JSON body. Returns null for
   * unrecognized responses.
   */
  static WSResponse specializedWebServiceResponseFromException(WSResponse response) {
    // Stays null unless one of the rules below matches.
    WSResponse result = null;
    
    if (response != null) {
      switch (response.getCode()) {
        // A 400 response with a non-null error field becomes a not-alive response carrying that
        // text; e.g. the body {"error":"x"} yields a WSNotAliveResponse with "x".
        case 400: {
          if (response.hasBody()) {
            try {
              JSONObject jbody = new JSONObject(response.getBody());
              if (jbody.has(F_ERROR) && !jbody.isNull(F_ERROR)) {
                result = new WSNotAliveResponse(response, jbody.getString(F_ERROR));
              } else {
                LogUtils.e(TAG, "specializedWebServiceResponseFromException: unrecognizable parameters on " + response.getCode() + " response code");
              }
            } catch (Exception e) {
              // Malformed JSON or an unreadable field is logged as a warning, and result stays
              // null.
              LogUtils.w(TAG, "specializedWebServiceResponseFromException: " + e.getLocalizedMessage(), e);
            }
          } else {
            LogUtils.e(TAG, "specializedWebServiceResponseFromException: empty body on " + response.getCode() + " response code");
          }
          break;
        }
          
        case 401: {
          if (response.hasBody()) {
            try {
              JSONObject jbody = new JSONObject(response.getBody());
              // The order sets precedence: a licencesAvailable count wins over a token-expired
              // name, which wins over a plain error field; e.g. a body holding both
              // licencesAvailable and error yields a licence response.
              if (jbody.has(F_AV_LCS) && !jbody.isNull(F_AV_LCS)) {
                if (jbody.has(F_MESSAGE) && !jbody.isNull(F_MESSAGE)) {
                  // getInt throws when the count can't be read as an int, and the catch below then
                  // leaves result null.
                  result = new WSLicenceResponse(response, jbody.getInt(F_AV_LCS), jbody.getString(F_MESSAGE), false);
                } else {
                  // The message is optional and is passed as null when absent or null.
                  result = new WSLicenceResponse(response, jbody.getInt(F_AV_LCS), null, false);
                }
                
              } else if (jbody.has(F_NAME) && !jbody.isNull(F_NAME) && jbody.getString(F_NAME).compareToIgnoreCase(V_TOKEN_EXPIRED) == 0) {
                result = new WSTokenExpiredResponse(response);
                
              } else if (jbody.has(F_ERROR) && !jbody.isNull(F_ERROR)) {
                // Any other 401 response carrying an error field is treated as a login failure.
                result = new WSLoginResponse(response);
                
              } else {
                LogUtils.e(TAG, "specializedWebServiceResponseFromException: unrecognizable parameters on " + response.getCode() + " response code");
              }

            } catch (Exception e) {
              LogUtils.w(TAG, "specializedWebServiceResponseFromException: " + e.getLocalizedMessage(), e);
            }
          } else {
            LogUtils.e(TAG, "specializedWebServiceResponseFromException: empty body on " + response.getCode() + " response code");
          }
          break;
        }
          
        default:
          // Other status codes are not specialized; the code and body are logged.
          LogUtils.e(TAG, "specializedWebServiceResponseFromException: unknown RESPONSE CODE (" + response.getCode() + " - " + response.getBody() + ")");
          break;
      }
      
    } else {
      LogUtils.e(TAG, "specializedWebServiceResponseFromException: null WSResponse");
    }
    
    return result;
  }

}
