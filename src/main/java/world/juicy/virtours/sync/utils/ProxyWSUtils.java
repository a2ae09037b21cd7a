/*
 * Turns OkHttp responses into WSResponse objects and picks out the specialised responses this
 * client uses. Each public method reads the body through wsResponseFromResponse and passes the
 * result to the inherited specializedWebServiceResponseFromException. It then returns the typed
 * result, or null when the response is of another kind.
 */
package world.juicy.virtours.sync.utils;

import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import world.juicy.virtours.sync.model.appservice.WSLicenceResponse;
import world.juicy.virtours.sync.model.appservice.WSNotAliveResponse;
import world.juicy.virtours.sync.model.appservice.WSResponse;

public final class ProxyWSUtils extends CoreWSUtils {

    /**
     * Private constructor keeps the class static-only.
     */
    private ProxyWSUtils() {}

    /**
     * Returns the error message only when the specialised response is a WSNotAliveResponse; any
     * other kind, or null, gives null.
     */
    public static String isAliveResponseMessage(Response response) throws IOException {
        WSResponse wss = specializedWebServiceResponseFromException(wsResponseFromResponse(response));
        if (wss != null) {
            if (wss instanceof WSNotAliveResponse) {
                WSNotAliveResponse wsna = (WSNotAliveResponse) wss;
                return wsna.getErrorMessage();
            }
        }
        return null;
    }

    /**
     * Returns the response as a WSLicenceResponse when it is one, otherwise null; an IOException
     * from reading the body propagates to the caller.
     */
    public static WSLicenceResponse licenceResponse(Response response) throws IOException {
        WSResponse wss = specializedWebServiceResponseFromException(wsResponseFromResponse(response));
        if (wss != null) {
            if (wss instanceof WSLicenceResponse) {
                return (WSLicenceResponse) wss;
            }
        }
        return null;
    }

    /**
     * Reads the whole body into a string and wraps it with the status code and message. The
     * try-with-resources closes the body afterwards, even if string() throws, so the response body
     * cannot be read a second time.
     */
    public static WSResponse wsResponseFromResponse(Response response) throws IOException {
        final ResponseBody body = response.body();
        try (ResponseBody ignored = body) {
            return new WSResponse(response.code(), response.message(), body.string());
        }
    }
}
