/*
 * Builds a TLS SSLContext for the file server from the keystore bundled as a raw resource. The
 * same resource is loaded twice: once into the key managers, which supply the server's own
 * certificate and key, and once into the trust managers, which decide which peer certificates are
 * accepted. Every checked failure from opening, loading or initialising is wrapped in
 * SSLContextInitException, whose message comes from the wrapped cause.
 */
package world.juicy.virtours.httpserver.utils;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import world.juicy.virtours.httpserver.R;

/**
 * Builds the SSL context for the file server from the bundled keystore.
 */
public class SSLUtils {

  /**
   * Passphrase handed to both KeyStore.load calls to open the bundled store.
   */
  private static final char[] STORE_PASS = new char[]{'S','T','O','R','E','_','P','A','S','S','W','O','R','D'};

  /**
   * Private constructor, so the class cannot be instantiated from outside and only offers its
   * static helper.
   */
  private SSLUtils(){}

  /**
   * Get the SSL Context to configure the FileServer
   * @param context This client's context
   * @return An SSLContext with the KeyManager and Trust Manager ready
   * @throws SSLContextInitException In case the given SSLContext is not created
   */
  public static SSLContext getFileServerSSLContext(Context context)
      throws SSLContextInitException{
    try {
      // An X509 key manager factory presents the certificate and private key held in keyStore when
      // a client connects.
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Opens a fresh stream on the raw resource for each load, so the two KeyStore instances
      // never share a stream.
      keyStore.load(context.getResources().openRawResource(R.raw.keystore), STORE_PASS);
      keyManagerFactory.init(keyStore, "STORE_PASSWORD".toCharArray());

      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      // A second KeyStore built from the same resource means the trust managers accept the
      // certificates in that bundled store, not the platform defaults.
      KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustKeyStore.load(context.getResources().openRawResource(R.raw.keystore), STORE_PASS);
      trustManagerFactory.init(trustKeyStore);

      SSLContext ctx = SSLContext.getInstance("TLS");
      // A null SecureRandom makes the context use its default randomness source.
      ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
      return ctx;
    } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException
        | KeyManagementException | IOException | CertificateException e) {
      // Every failure type is folded into one checked exception, so callers handle a single type.
      throw new SSLContextInitException(e);
    }
  }

  /**
   * Checked exception that always carries the underlying security or IO failure as its cause.
   */
  public static class SSLContextInitException extends Exception {

    SSLContextInitException(Throwable e){
      super(e);
    }

    @Override
    public String getLocalizedMessage(){
      // Reports the wrapped cause's message, so callers see the real reason, for example a
      // keystore format or IO error.
      return this.getCause().getLocalizedMessage();
    }
  }
}
