/*
 * Adds two fixed headers, set once at construction, to every request that passes through the
 * chain, before handing the request on.
 */
package world.juicy.virtours.sync.service;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Network interceptor that tells the server which product class and API version the client is,
 * so that it can refuse a version it no longer supports.
 */
class VersionHeaderInterceptor implements Interceptor {

    /**
     * Header names sent with every request.
     */
    static final String HEADER_PRODUCT_CLASS = "X-Product-Class";
    static final String HEADER_VERSION_NAME = "X-Version-Name";

    private final String productClass;
    private final String versionName;

    VersionHeaderInterceptor(String productClass, String versionName) {
        this.productClass = productClass;
        this.versionName = versionName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any value already set under the same name, so each request carries
        // exactly one of each. The original request is left untouched, and a rebuilt copy goes on.
        Request request = chain.request().newBuilder()
                .header(HEADER_PRODUCT_CLASS, productClass)
                .header(HEADER_VERSION_NAME, versionName)
                .build();
        return chain.proceed(request);
    }
}
