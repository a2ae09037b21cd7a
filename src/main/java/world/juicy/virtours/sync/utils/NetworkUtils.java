/*
 * Checks whether the device has a usable connection and configures TLS on an OkHttp client.
 * isNetworkAvailable first asks the ConnectivityManager for an active, connected network. It then
 * resolves the service host on a separate thread through TimeoutDNSResolver, waiting at most
 * DNS_TIMEOUT_MILLIS for the answer. setInsecureHttpClientAllowed installs a socket factory and a
 * hostname verifier on a client it is given.
 */
package world.juicy.virtours.sync.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.OkHttpClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class NetworkUtils {
    /**
     * Upper bound, 5000 ms, that isNetworkAvailable waits for the resolver thread; the lookup
     * itself is not cancelled when the wait ends.
     */
    private static final long DNS_TIMEOUT_MILLIS = 5000;
    private static final String TAG = "NetworkUtils";

    /**
     * Runs one blocking DNS lookup off the calling thread. The address stays null until a lookup
     * succeeds, so null covers unresolved, failed and still running.
     */
    private static class TimeoutDNSResolver implements Runnable {

        private final String domain;
        private InetAddress inetAddress;

        TimeoutDNSResolver(String domain) {
            this.domain = domain;
        }

        @Override
        public void run() {
            try {
                InetAddress address = InetAddress.getByName(domain);
                set(address);
            } catch (UnknownHostException e) {
                LogUtils.w(TAG, "isNetworkAvailable(C): unreachable host");
            }
        }

        /**
         * Synchronized together with get so that an address written on the resolver thread is
         * visible to the caller, even when join returned on timeout.
         */
        private synchronized void set(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
        }

        public synchronized InetAddress get() {
            return inetAddress;
        }
    }

    /*
     * This check needs networking
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                boolean isConnected = activeNetwork.isConnectedOrConnecting();
                if (isConnected) {
                    // The host is taken from the system property virtours.base_url, falling back
                    // to a built-in URL when it is unset; URI.create throws
                    // IllegalArgumentException on a malformed value.
                    TimeoutDNSResolver timeoutResolver = new TimeoutDNSResolver(java.net.URI.create(System.getProperty("virtours.base_url", "https://proxy.example")).getHost());
                    try {
                        Thread t = new Thread(timeoutResolver);
                        t.start();
                        // join returns when the lookup finishes or after 5000 ms, whichever comes
                        // first. A lookup still running is left behind and its later result is
                        // ignored. Example: a lookup taking 7 s makes this method return false
                        // after about 5 s.
                        t.join(DNS_TIMEOUT_MILLIS);

                        InetAddress inetAddress = timeoutResolver.get();
                        // Only an address actually resolved by the time the wait ends counts as
                        // available.
                        return (inetAddress != null) && !inetAddress.toString().equals("");

                    } catch (InterruptedException e) {
                        // An interrupt of the waiting thread is also treated as no network.
                        LogUtils.w(TAG, "isNetworkAvailable(C): timeout in dns");
                        return false;
                    }

                } else return false;
            } else return false;
        } else return false;
    }

    /**
     * Builds an SSLContext for the protocol name "SSL" from the platform's default trust managers;
     * init with a null KeyStore uses the system trust store. It then sets that context's socket
     * factory and the default HTTPS hostname verifier on the client. Each of the caught exceptions
     * can only occur before either setter runs, so on failure the client is left unchanged.
     */
    public static void setInsecureHttpClientAllowed(OkHttpClient client) {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            // Create an ssl socket factory with the platform's trust managers
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            client.setSslSocketFactory(sslSocketFactory);
            client.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
        }
    }
}
