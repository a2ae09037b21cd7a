package world.juicy.virtours.sync.service;

import android.app.IntentService;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import world.juicy.virtours.sync.R;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.utils.CryptoUtils;
import world.juicy.virtours.sync.utils.FileSyncUtils;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.sync.utils.LogUtils;

abstract class AbstractSynchronizationIntentService extends IntentService implements AuthenticatedServiceInterface {

    private static final String TAG = "AbstractISSynchronization";

    private OkHttpClient httpClient;
    private HttpUrl baseUrl;
    private HttpUrl fallbackUrl;

    protected AbstractSynchronizationIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        httpClient = new OkHttpClient();
        httpClient.setReadTimeout(30, TimeUnit.SECONDS);

        String productClass = getProductClass();
        String versionName = getVersionName();
        // The version header is added only when both values are non-empty, so requests may go out
        // without it.
        if (!TextUtils.isEmpty(productClass) && !TextUtils.isEmpty(versionName)) {
            VersionHeaderInterceptor versionHeaderInterceptor = new VersionHeaderInterceptor(productClass, versionName);
            httpClient.networkInterceptors().add(versionHeaderInterceptor);
        }

        // getBaseUrlString must return a valid http or https URL, because HttpUrl.parse returns
        // null for anything else and newBuilder would then throw.
        baseUrl = HttpUrl.parse(getBaseUrlString()).newBuilder()
                .addPathSegment("virtoursexplorer")
                .build();
        String fallbackUrlString = getFallbackUrlString();
        if (fallbackUrlString != null) {
            // The fallback path gets an extra "api" segment before "virtoursexplorer", unlike the
            // base URL.
            fallbackUrl = HttpUrl.parse(fallbackUrlString).newBuilder()
                    .addPathSegment("api")
                    .addPathSegment("virtoursexplorer")
                    .build();
        }
    }

    protected abstract String getBaseUrlString();

    protected String getFallbackUrlString() {
        return null;
    }

    protected abstract String getApiAccountAlias();

    protected abstract String getCryptoPassphrase();

    /**
     * @return User instance used to provide authentication data to the synchronization service
     */
    protected abstract User getUser(String downloadLang);

    protected abstract String getProductClass();

    protected abstract String getVersionName();

    /**
     * Handle action FullSync in the provided background thread
     */
    protected final void handleActionFullSync(String downloadLanguage, String dataDirectoryName,
                                              OnSynchronizationCompletedListener listener)
            throws FileUtils.VirtoursDirectoryNotFoundException {
        // Full sync asks for the user with a null language.
        User user = getUser(null);
        if (user == null) {
            LogUtils.e(TAG, "handleActionFullSync(): NULL User instance");
            IntentServiceFactory.fullSyncFailure(AbstractSynchronizationIntentService.this,
                    getString(R.string.error_generic), 0);
            return;
        }

        String tourDataFilePath = TourDataStorage.getDataFilePath(this, dataDirectoryName);
        File tourDataFile = new File(tourDataFilePath);
        long scheduledUpdateDate = 0;

        // Computes scheduled update date
        if (tourDataFile.exists()) {
            // Milliseconds since the epoch, the same unit as the TS field in the auth token.
            scheduledUpdateDate = tourDataFile.lastModified();
            // A null or changed language forces updatedAt to 0 so the server sends the full data
            // set instead of only changes since the file was last modified.
            if (downloadLanguage == null || !downloadLanguage.equals(TourDataStorage.getLastLanguage(this))) {
                scheduledUpdateDate = 0;
            }
        }

        // Tries to download data updates only if they are effectively new
        if (doDownload(user, scheduledUpdateDate, downloadLanguage, tourDataFile, false) && listener != null) {
            listener.onSynchronizationCompleted();
        }
    }

    /**
     * Downloads latest tour updates, passing the given updatedAt date to the server
     *
     * @param user the user providing authentication data
     * @param updatedAt scheduledUpdateDate, if greater than 0 a response with no new data is treated as success
     * @param lang eventual localization value, null when lang should be ignored
     * @param tourDataFile the target File where updating tour data will be stored
     * @param isFallback true when the request goes to the fallback url
     */
    private boolean doDownload(User user, long updatedAt,
                            String lang, File tourDataFile, boolean isFallback) {
        Exception exception = null;
        File responseFile = null;

        Request request;
        try {
            // Fixed file name; IntentService handles one intent at a time on its worker thread, so
            // downloads don't share it concurrently.
            String newDataFilePath = new File(getExternalCacheDir(), "temp").getAbsolutePath();

            if (isFallback) {
                LogUtils.i(TAG, "Trying sync on MobileApp");
                request = createFallbackRequest(user, updatedAt, lang);
                // Only possible when fallbackUrl is null; the recursive call is made only when it
                // is set.
                if (request == null) {
                    LogUtils.e(AbstractSynchronizationIntentService.class.getSimpleName(), "Unexpected null fallbackRequest");
                    IntentServiceFactory.fullSyncFailure(AbstractSynchronizationIntentService.this, "Unexpected null fallbackRequest", 0);
                    return false;
                }
            } else {
                LogUtils.i(TAG, "Trying sync on Proxy");
                request = createRequest(user, updatedAt, lang);
            }

            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                try (ResponseBody body = response.body()) {
                    FileSyncUtils.saveFile(body.source(), newDataFilePath);
                    responseFile = new File(newDataFilePath);

                    if (responseFile.length() > 0 && !TourDataStorage.isEmpty(newDataFilePath)) {
                        if (FileSyncUtils.moveFile(responseFile, tourDataFile)) {
                            // Saves the new updated at date
                            TourDataStorage.setLastUpdated(this, new Date().getTime());
                            // Saves the used language
                            TourDataStorage.setLastLanguage(this, lang);
                            return true;
                        }
                        // Data that could not be stored goes on as a failed download below.
                    } else {
                        // A positive updatedAt means a local file already exists for the current
                        // language, so an empty body means no new data rather than a failure.
                        if (updatedAt > 0) {
                            // Handles 200 Success status with no new data
                            // this could be not an expected behaviour since it means that a valid response has been received and no new data
                            return true;
                        } else {
                            // No data available -- tries the fallback or reports the failure
                            updatedAt = 0;
                        }
                    }
                } finally {
                    // Removes the temp file on every exit from this block, including the returns
                    // above.
                    if (responseFile != null)
                        responseFile.delete();
                }
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Expired or invalid authentication tokens -- need re-authentication
                LogUtils.w(AbstractSynchronizationIntentService.class.getSimpleName(), "Unauthorized - " + response.message());
                response.body().close();
                IntentServiceFactory.fullSyncNeedsReauthentication(AbstractSynchronizationIntentService.this, lang);
                return false;
            }

            // Reached for an empty body with no prior data, new data that could not be stored, or for
            // any non-success code other than 401 (whose body is released here).
            response.body().close();
            if (!isFallback && (fallbackUrl != null)) {
                return doDownload(user, updatedAt, lang, tourDataFile, true);
            } else {
                // Some exception -- unable to download new data
                LogUtils.e(AbstractSynchronizationIntentService.class.getSimpleName(), "Error downloading data - " + response.message());
                IntentServiceFactory.fullSyncFailure(AbstractSynchronizationIntentService.this, response.message(), 0);
                return false;
            }
        } catch (IOException | IllegalStateException | GeneralSecurityException ex) {
            // Some exception -- unable to download new data
            exception = ex;
        }

        // Only the catch leaves the try block without returning, so exception is non-null here. As
        // on the non-exception path, the proxy is retried once on the fallback; the recursive call
        // passes isFallback true, so there are never more than two attempts.
        if (!isFallback && (fallbackUrl != null)) {
            return doDownload(user, updatedAt, lang, tourDataFile, true);
        } else {
            LogUtils.e(AbstractSynchronizationIntentService.class.getSimpleName(), "Error downloading data - " + exception.getLocalizedMessage(), exception);
            IntentServiceFactory.fullSyncFailure(AbstractSynchronizationIntentService.this, exception.getLocalizedMessage(), 0);
            return false;
        }
    }

    /**
     * Creates the pull {@link Request}.
     * <p/>
     * Handles the encoding of an authentication hash passed as authtoken query parameter.
     *
     * @return the built request for passed parameters
     * @throws IllegalStateException if baseUrl is null
     * @throws GeneralSecurityException if any authentication hash building error occur
     */
    private Request createRequest(User user, long updatedAt, String lang)
            throws IllegalStateException, GeneralSecurityException {
        String authToken = null;

        // baseUrl is set in onCreate, so this only fires if a request is built before onCreate has
        // run.
        if (baseUrl == null) {
            throw new IllegalStateException("baseUrl is not defined. Check configuration");
        }

        authToken = createAuthToken(getApiAccountAlias(), user, updatedAt,
                lang, getCryptoPassphrase());
        // Replaces non-URL safe characters
        authToken = authToken.replace("+", "-").replace("/", "_");


        HttpUrl requestUrl = baseUrl.newBuilder()
                .addEncodedQueryParameter("authtoken", authToken)
                .build();

        return createRequest(requestUrl, null);
    }

    /**
     * Creates the pull {@link Request} to fallback url.
     * <p/>
     * Handles the addition of X-ZUMO-AUTH user header to the request builder.
     *
     * @return the built request for passed parameters, null if no fallback url is defined
     */
    private Request createFallbackRequest(User user, long updatedAt, String lang) {
        if (fallbackUrl != null) {
            HttpUrl.Builder requestUrlBuilder = fallbackUrl.newBuilder();
            // updatedAt is always sent, even when 0; lang is sent only when non-null.
            requestUrlBuilder.addEncodedQueryParameter("updatedAt", String.valueOf(updatedAt));
            if (lang != null) {
                requestUrlBuilder.addEncodedQueryParameter("lang", lang);
            }
            requestUrlBuilder.addEncodedQueryParameter("guid", user.getMobileServicesUserId());

            HttpUrl requestUrl = requestUrlBuilder.build();

            // The fallback authenticates with the X-ZUMO-AUTH header and a guid query parameter
            // instead of an encrypted authtoken.
            return createRequest(requestUrl, user.getMobileServicesToken());
        } else {
            return null;
        }
    }

    /**
     * Creates a request from passed url and authentication token
     */
    private Request createRequest(HttpUrl requestUrl, String authToken) {
        Request.Builder requestBuilder = new Request.Builder();

        // Proxy requests pass a null token and carry their authentication in the authtoken query
        // parameter.
        if (authToken != null) {
            requestBuilder.addHeader(AUTHENTICATION_HEADER, authToken);
        }

        return requestBuilder.url(requestUrl).get().build();
    }

    private String createAuthToken(String apiAccountAlias, User user,
                                   long updatedAt, String lang, String cryptoPassphrase)
            throws GeneralSecurityException {
        long timestamp = new Date().getTime();
        JsonObject data = new JsonObject();

        data.addProperty("ApiAccountAlias", apiAccountAlias);
        data.addProperty("UpdatedAt", updatedAt);
        // Current time in milliseconds, so two tokens built for the same data still differ.
        data.addProperty("TS", timestamp);
        if (lang != null) {
            data.addProperty("Lang", lang);
        }

        // Adds extra properties
        customizeAuthTokenData(data, user);

        return CryptoUtils.encodeAuthToken(data, cryptoPassphrase);
    }

    /**
     * Subclasses may override this to add or replace properties; without a call to super, UserGuid
     * is not sent.
     */
    protected void customizeAuthTokenData(JsonObject data, User user) {
        data.addProperty("UserGuid", user.getMobileServicesUserId());
    }
}
