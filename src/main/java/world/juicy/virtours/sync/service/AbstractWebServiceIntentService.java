/*
 * Base for intent services that call a JSON web API under the "api" path of a base URL supplied by
 * the subclass. It offers a liveness probe, a login, and a licence check and activation. onCreate
 * builds the shared OkHttpClient and base URL, so every request method depends on it having run
 * first; subclasses supply the product class, version name, base URL string and user lookup. Each
 * method blocks on a synchronous call and then reports the outcome through a static
 * IntentServiceFactory method, with this service as context. The one exception is a successful
 * login, which goes to the OnLoginCompletedListener passed in.
 */
package world.juicy.virtours.sync.service;

import android.app.IntentService;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.virtours.sync.R;
import world.juicy.virtours.sync.connection.Parser;
import world.juicy.virtours.sync.model.LicenceModel;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.model.appservice.WSLicenceResponse;
import world.juicy.virtours.sync.model.appservice.WSResponse;
import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.utils.LogUtils;
import world.juicy.virtours.sync.utils.ProxyWSUtils;

@SuppressWarnings("WeakerAccess")
abstract class AbstractWebServiceIntentService extends IntentService implements AuthenticatedServiceInterface{

    private static final String TAG = "AbstractISWebService";

    /**
     * Content type of every JSON POST body built in this class.
     */
    protected static final MediaType JSON_MEDIATYPE = MediaType.parse("application/json");
    /**
     * Shared by all instances and used only to turn a successful licence response back into a JSON
     * string.
     */
    private static final Gson GSON = new Gson();

    /**
     * Both fields are assigned in onCreate and are null until then, so a request method called
     * earlier would fail with a NullPointerException on baseUrl or httpClient.
     */
    private OkHttpClient httpClient;
    private HttpUrl baseUrl;

    /**
     * The version header is sent only when both this value and getProductClass are non-empty.
     */
    abstract protected String getVersionName();
    abstract protected String getProductClass();
    /**
     * Must be a valid URL, because HttpUrl.parse returns null for an invalid string and onCreate
     * would then throw when it calls newBuilder on that null.
     */
    abstract protected String getBaseUrlString();

    /**
     * Looks up the stored user for an email. The licence methods treat a null result as a generic
     * failure and send no request.
     */
    abstract protected User getUser(String username);

    protected AbstractWebServiceIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each service instance has its own client; isAlive may clone it to change timeouts
        // without touching this one.
        httpClient = new OkHttpClient();

        String productClass = getProductClass();
        String versionName = getVersionName();

        if(!TextUtils.isEmpty(productClass) && !TextUtils.isEmpty(versionName)) {
            VersionHeaderInterceptor versionHeaderInterceptor = new VersionHeaderInterceptor(productClass, versionName);
            // As a network interceptor it runs on every request that actually goes over the
            // network, including each redirect hop.
            httpClient.networkInterceptors().add(versionHeaderInterceptor);
        }

        // Every endpoint is a child of this path. For example, a base ending in /app gives
        // /app/api, and isAlive then requests /app/api/isalive.
        baseUrl = HttpUrl.parse(getBaseUrlString()).newBuilder()
                .addPathSegment("api")
                .build();
    }

    protected OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Used only by isAlive when skipNotification is true: 5000 ms to connect and 10000 ms to read.
     */
    private static final int SHORT_TIMEOUT_CONNECT_MSEC = 5000;
    private static final int SHORT_TIMEOUT_READ_MSEC = 10000;
    /**
     * Exact text the server must return in the JSON "message" field for the probe to count as
     * alive.
     */
    private static final String ISALIVE_MESSAGE = "I'm alive";

    /**
     * Sends GET api/isalive and reports exactly one of isAliveSuccess, isAliveFailure or
     * isAliveNotAlive. The flag only picks the shorter timeouts; the outcome is handled the same
     * way either way.
     */
    protected void isAlive(final boolean skipNotification){
        HttpUrl httpUrl = baseUrl.newBuilder()
                .addEncodedPathSegment("isalive")
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .get()
                .build();

        try {
            Response response;
            if(skipNotification) {
                // clone copies the client configuration, so the shorter timeouts apply only to
                // this call and httpClient keeps its own settings.
                OkHttpClient shortTimeoutClient = httpClient.clone();
                shortTimeoutClient.setConnectTimeout(SHORT_TIMEOUT_CONNECT_MSEC, TimeUnit.MILLISECONDS);
                shortTimeoutClient.setReadTimeout(SHORT_TIMEOUT_READ_MSEC, TimeUnit.MILLISECONDS);
                response = shortTimeoutClient.newCall(request).execute();
            } else {
                response = httpClient.newCall(request)
                        .execute();
            }

            if(response.isSuccessful()){
                // The request can succeed while the content is unexpected (e.g. a captive portal answered),
                // in which case the server is not actually alive.
                final JSONObject responseBody = new JSONObject(response.body().string());
                response.body().close();
                // If "message" is missing, getString throws JSONException, so the catch below
                // reports a generic failure rather than taking the mismatch branch.
                if(ISALIVE_MESSAGE.equals(responseBody.getString("message"))) {
                    IntentServiceFactory.isAliveSuccess(this);
                } else {
                    LogUtils.e(TAG, "isAlive(): response was successful, but content was unexpected. Assuming captive portal");
                    IntentServiceFactory.isAliveFailure(this, getString(R.string.error_generic));
                }
            } else {
                // A non-2xx status means the server answered but is not alive, and the parsed
                // response is passed along with the message.
                WSResponse wsResponse = ProxyWSUtils.wsResponseFromResponse(response);
                LogUtils.e(TAG, "isAlive(): " + wsResponse.getBody());
                IntentServiceFactory.isAliveNotAlive(this, getString(R.string.error_is_not_alive), wsResponse);
            }
        } catch(JSONException | IOException | IllegalStateException e){
            LogUtils.e(TAG, "isAlive(): " + e.getLocalizedMessage(), e);
            IntentServiceFactory.isAliveFailure(this, getString(R.string.error_generic));
        }

    }

    /**
     * Compared with the "error" field of a 401 body to tell a real credential rejection apart from
     * other 401 responses.
     */
    private static final String LOGIN_401_ERROR = "Wrong username or password";
    /**
     * POSTs username, password and productType as JSON to api/login. If the reply parses into a
     * user, it goes to listener.onLoginCompleted with lastLogin set. Every other outcome ends in
     * IntentServiceFactory.loginFailure; a wrong password first calls listener.onWrongCredentials
     * as well. A null listener just skips the callbacks.
     */
    protected final void login(ProductType productType, String email, String password, OnLoginCompletedListener listener){

        HttpUrl httpUrl = baseUrl.newBuilder()
                .addEncodedPathSegment("login")
                .build();

        final String productTypeString = productType.toString();

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("username", email);
        requestBody.addProperty("password", password);
        requestBody.addProperty("productType", productTypeString);
        Request request = new Request.Builder()
                .url(httpUrl)
                .post(RequestBody.create(JSON_MEDIATYPE, requestBody.toString()))
                .build();
        try {
            final Response response = httpClient.newCall(request).execute();
            if(response.isSuccessful()) {
                // try-with-resources closes the body whether parsing succeeds or throws.
                try (ResponseBody responseBody = response.body()){
                    Reader reader = responseBody.charStream();
                    // Malformed JSON throws JsonSyntaxException, which the outer catch reports as
                    // a generic failure.
                    JsonElement jsonResponse = new JsonParser().parse(reader);
                    final User user = new User();
                    // parseUser fills the new User in place. A false result is reported as
                    // corrupted data rather than as a generic error.
                    if(Parser.parseUser(jsonResponse, user)) {
                        // Stamped with the device clock, in epoch milliseconds, at the moment the
                        // reply is parsed.
                        user.setLastLogin(System.currentTimeMillis());
                        if (listener != null) {
                            listener.onLoginCompleted(user);
                        }
                    } else {
                        IntentServiceFactory.loginFailure(this, getString(R.string.progressdialog_message_login_failure_corrupteddata));
                    }
                }
            } else {
                // Stays null when the error response has no body, which selects the generic
                // message at the end.
                String errorBody = null;

                final WSResponse wsResponse = ProxyWSUtils.wsResponseFromResponse(response);

                if(wsResponse.hasBody()) {
                    errorBody = wsResponse.getBody();
                }

                if(wsResponse.getCode() ==  401 && errorBody != null) {
                    // The Virtours login returns a 401 when the credentials are wrong.
                    try {
                        // Both branches fall through to loginFailure below. So a wrong password
                        // calls onWrongCredentials and then also reports a failure carrying the
                        // raw error body.
                        if(LOGIN_401_ERROR.equals(new JSONObject(errorBody).getString("error"))) {
                            if (listener != null) {
                                listener.onWrongCredentials();
                            }
                        } else {
                            LogUtils.w(TAG, "Got a 401 error, but was not from Virtours login (json with no \"error\" key). Probably a captive portal");
                        }
                    } catch (JSONException e) {
                        LogUtils.w(TAG, "Got a 401 error, but was not from Virtours login (not a json). Probably a captive portal");
                    }
                }

                LogUtils.e(TAG, "login(I): " + errorBody);
                // When the server sent an error body, that body itself becomes the failure
                // message.
                IntentServiceFactory.loginFailure(this, errorBody == null ? getString(R.string.error_generic) : errorBody);
            }
        } catch (IOException | IllegalStateException | JsonIOException | JsonSyntaxException e) {
            LogUtils.e(TAG, "login(I): " + e.getLocalizedMessage(), e);
            IntentServiceFactory.loginFailure(this, getString(R.string.error_generic));
        }
    }

    /**
     * GETs api/licence with the licence fields as query parameters and the user's token in the
     * authentication header. A success body may ask for a forced logout; if it doesn't, it is
     * parsed for storage info and also passed on as a JSON string. Error responses are sorted by
     * the licence count the server returned.
     */
    protected final void checkLicence(LicenceModel licence, String email){
        final User user = getUser(email);
        if(user == null) {
            LogUtils.e(TAG, "checkLicence(): NULL User instance");
            IntentServiceFactory.checkLicenceFailure(this, getString(R.string.error_generic));
            return;
        }

        HttpUrl httpUrl = baseUrl.newBuilder()
                .addEncodedPathSegment("licence")
                .addEncodedQueryParameter("licenceType", licence.getLicenceType())
                .addEncodedQueryParameter("hardwareUID", licence.getHardwareId())
                .addEncodedQueryParameter("os", licence.getOperatingSystem())
                .addEncodedQueryParameter("friendlyName", licence.getFriendlyName())
                .addEncodedQueryParameter("version", licence.getVersionName())
                .build();

        // The stored user's token authenticates the call, which is why the user lookup above must
        // succeed first.
        Request request = new Request.Builder()
                .addHeader(AUTHENTICATION_HEADER, user.getMobileServicesToken())
                .url(httpUrl)
                .get()
                .build();
        try {
            final Response response = httpClient.newCall(request).execute();
            if(response.isSuccessful()) {
                try (ResponseBody responseBody = response.body()){
                    Reader reader = responseBody.charStream();
                    JsonElement jsonResponse = new JsonParser().parse(reader);
                    // Only a JSON object can carry forceLogout; arrays and primitives go straight
                    // to the success report.
                    if(jsonResponse.isJsonObject()) {
                        JsonObject responseObj = jsonResponse.getAsJsonObject();
                        // A true forceLogout reports a forced logout and returns, so
                        // checkLicenceSuccess is never called in that case.
                        if (responseObj.has("forceLogout") &&
                                responseObj.get("forceLogout").getAsBoolean()) {
                            LogUtils.e(TAG, "checkLicence: forceLogout requested");
                            IntentServiceFactory.checkLicenceForcedLogout(this);
                            return;
                        }
                    }
                    // Passes on both the storage info parsed from the reply and the whole reply
                    // re-serialised by Gson.
                    IntentServiceFactory.checkLicenceSuccess(this, Parser.parseStorageInfo(jsonResponse), GSON.toJson(jsonResponse));
                }
            } else {
                final WSLicenceResponse licenceResponse = ProxyWSUtils.licenceResponse(response);
                // A non-negative count means the server explained the refusal. Zero means no
                // licences are left; a positive count with the force-logout flag forces a logout;
                // any other positive count needs activation. For example, a count of 3 without the
                // flag reports requires-activation with 3 and the server message, or the default
                // message if there is none.
                if (licenceResponse != null && licenceResponse.getLicenceCount() >= 0) {
                    if (licenceResponse.getLicenceCount() == 0) {
                        String defaultMessage = getString(R.string.error_no_additional_info);
                        final String message = licenceResponse.getServerMessage() != null ? licenceResponse.getServerMessage() : defaultMessage;
                        LogUtils.e(TAG, "checkLicence(MSC): no licences available");
                        IntentServiceFactory.checkLicenceUnavailable(this, message);
                    } else if(licenceResponse.shouldForceLogout()) {
                        LogUtils.e(TAG, "checkLicence(MSC): force logout flag set");
                        IntentServiceFactory.checkLicenceForcedLogout(this);
                    } else {
                        String defaultMessage = getString(R.string.error_no_additional_info);
                        final String message = licenceResponse.getServerMessage() != null ? licenceResponse.getServerMessage() : defaultMessage;
                        IntentServiceFactory.checkLicenceRequiresActivation(this, licenceResponse.getLicenceCount(), message);
                    }
                } else {
                    // A null response or a negative count gives the generic error, with any server
                    // message appended in parentheses, for example "<generic> (expired)".
                    String defaultMessage = getString(R.string.error_generic);
                    final String message = defaultMessage + ((licenceResponse != null && licenceResponse.getServerMessage() != null) ? " (" + licenceResponse.getServerMessage() + ')' : "");
                    LogUtils.e(TAG, "checkLicence(MSC): INVALID licence number");
                    IntentServiceFactory.checkLicenceFailure(this, message);
                }
            }
        } catch (IOException | IllegalStateException e) {
            LogUtils.e(TAG, "checkLicence(MSC): INVALID licence number");
            IntentServiceFactory.checkLicenceFailure(this, getString(R.string.error_generic));
        }

    }

    /**
     * POSTs the same licence fields as checkLicence, but as a JSON body to api/licence, with the
     * user's token. Any 2xx status counts as success and the body is not read. Errors are handled
     * as in checkLicence, minus the force-logout branch: zero licences means unavailable, a
     * positive count means activation is required, and a null response or negative count is a
     * generic failure.
     */
    protected final void activateLicence(LicenceModel licence, String email){
        final User user = getUser(email);
        if(user == null) {
            LogUtils.e(TAG, "activateLicence(): NULL User instance");
            IntentServiceFactory.activateLicenceFailure(this, getString(R.string.error_generic));
            return;
        }

        HttpUrl httpUrl = baseUrl.newBuilder()
                .addEncodedPathSegment("licence")
                .build();

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("licenceType", licence.getLicenceType());
        requestBody.addProperty("hardwareUID", licence.getHardwareId());
        requestBody.addProperty("os", licence.getOperatingSystem());
        requestBody.addProperty("friendlyName", licence.getFriendlyName());
        requestBody.addProperty("version", licence.getVersionName());
        Request request = new Request.Builder()
                .addHeader(AUTHENTICATION_HEADER, user.getMobileServicesToken())
                .url(httpUrl)
                .post(RequestBody.create(JSON_MEDIATYPE, requestBody.toString()))
                .build();
        try {
            final Response response = httpClient.newCall(request).execute();
            if(response.isSuccessful()) {
                IntentServiceFactory.activateLicenceSuccess(this);
            } else {
                final WSLicenceResponse licenceResponse = ProxyWSUtils.licenceResponse(response);
                if(licenceResponse != null && licenceResponse.getLicenceCount() >=0) {
                    if (licenceResponse.getLicenceCount() == 0) {
                        LogUtils.e(TAG, "activateLicence(MSC): no licences available");
                        String defaultMessage = getString(R.string.error_no_additional_info);
                        final String message = licenceResponse.getServerMessage() != null ? licenceResponse.getServerMessage() : defaultMessage;
                        IntentServiceFactory.activateLicenceUnavailable(this, message);
                    } else {
                        String defaultMessage = getString(R.string.error_no_additional_info);
                        final String message = licenceResponse.getServerMessage() != null ? licenceResponse.getServerMessage() : defaultMessage;
                        IntentServiceFactory.activateLicenceRequiresActivation(this, licenceResponse.getLicenceCount(), message);
                    }
                } else {
                    String defaultMessage = getString(R.string.error_generic);
                    final String message = defaultMessage + ((licenceResponse != null && licenceResponse.getServerMessage() != null) ? " (" + licenceResponse.getServerMessage() + ')' : "");
                    LogUtils.e(TAG, "activateLicence(MSC): INVALID licence number");
                    IntentServiceFactory.activateLicenceFailure(this, message);
                }
            }
        } catch (IOException | IllegalStateException e) {
            LogUtils.e(TAG, "activateLicence(MSC): INVALID licence number");
            IntentServiceFactory.activateLicenceFailure(this, getString(R.string.error_generic));
        }

    }
}
