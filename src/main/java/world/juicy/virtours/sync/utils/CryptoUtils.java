/*
 * Encrypts a JSON auth token with AES, using a key and IV derived from a password by chained MD5
 * hashing, and returns the ciphertext as Base64. encodeAuthToken serializes the JSON and calls
 * deriveKeyAndIV with no salt and one iteration. It then hands the resulting 32-byte key and
 * 16-byte IV to AESCrypt and encodes the output. deriveKeyAndIV gathers digest bytes in a boxed
 * list, which asList and asArray convert to and from primitive arrays.
 */
package world.juicy.virtours.sync.utils;

import android.util.Base64;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.scottyab.aescrypt.AESCrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto utils to encrypt auth tokens with a password-derived key
 *
 */
public class CryptoUtils {

    /**
     * Returns the token encrypted with a key derived from the given password
     * @param tokenJson the auth token as a JSON document
     * @param password the password the key and IV are derived from
     * @return the encrypted token, Base64 encoded
     * @throws GeneralSecurityException if the encryption fails
     */
    public static String encodeAuthToken(JsonObject tokenJson, String password) throws GeneralSecurityException {
        // The only checked failure from key derivation, a missing MD5 provider, is rewrapped so
        // callers handle a single GeneralSecurityException type.
        try {
            final String signedTokenString = tokenJson.toString();
            // With a null salt and one iteration, the key and IV depend only on the UTF-8 bytes of
            // the password, so the same password always yields the same key and IV.
            final Pair<SecretKeySpec, byte[]> derivedKeyAndIV = CryptoUtils.deriveKeyAndIV(password.getBytes(StandardCharsets.UTF_8),
                    null, 1);
            final byte[] rawEncryptedSignedTokenBytes = AESCrypt.encrypt(derivedKeyAndIV.first, derivedKeyAndIV.second,
                    signedTokenString.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 output on one line with no inserted line breaks.
            return Base64.encodeToString(rawEncryptedSignedTokenBytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            //Should not happen.
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Generate a 256bits key & a 128bits IV using the same method Open(ssl) use.
     *
     * @param passwordBytes the password given
     * @param saltBytes the salt given
     * @param nbIterations the number of iteratios for key generation
     * @return a pair of key and IV
     * @throws NoSuchAlgorithmException if MD5 is not available
     */
    private static Pair<SecretKeySpec, byte[]> deriveKeyAndIV(final byte[] passwordBytes, final byte[] saltBytes, final int nbIterations) throws NoSuchAlgorithmException {
        List<Byte> ivAndKeyList = new ArrayList<>();
        // Builds the password bytes followed by the salt bytes; a null salt simply adds nothing.
        final byte[] dataBytes = new byte[passwordBytes.length + (saltBytes != null ? saltBytes.length : 0)];
        System.arraycopy(passwordBytes, 0, dataBytes, 0, passwordBytes.length);
        if (saltBytes != null) {
            System.arraycopy(saltBytes, 0, dataBytes, passwordBytes.length, saltBytes.length);
        }
        byte[] dataHash;

        // set our dynamic data to first run
        MessageDigest md = MessageDigest.getInstance("MD5");

        byte[] digest = null;
        // digest() also resets the MessageDigest, so each update after it starts a fresh hash.
        md.update(dataBytes);
        digest = md.digest();
        // Extra rounds re-hash the previous digest; with nbIterations of 1 the loop body never
        // runs.
        for (int i = 1; i < nbIterations; i++) {
            md.update(digest);
            digest = md.digest();
        }
        dataHash = digest;

        // One MD5 digest is 16 bytes, so the loop below runs exactly twice, growing the list from
        // 16 to 32 to 48 bytes: enough for a 32-byte key plus a 16-byte IV.
        ivAndKeyList.addAll(asList(dataHash));

        // keep hashing till we get we have enough iter
        while (ivAndKeyList.size() < 48) {
            // result of previous hash plus original source data
            final byte[] dTimesResult = new byte[dataHash.length + passwordBytes.length + (saltBytes != null ? saltBytes.length : 0)];
            // Each further block hashes the previous block's digest followed by the password and
            // salt, chaining the blocks together.
            System.arraycopy(dataHash, 0, dTimesResult, 0, dataHash.length);
            System.arraycopy(passwordBytes, 0, dTimesResult, dataHash.length, passwordBytes.length);
            if (saltBytes != null) {
                System.arraycopy(saltBytes, 0, dTimesResult, dataHash.length + passwordBytes.length, saltBytes.length);
            }

            // digest of that result
            md.update(dTimesResult);
            digest = md.digest();
            for (int i = 1; i < nbIterations; i++) {
                md.update(digest);
                digest = md.digest();
            }

            // copy in result further bytes from hash
            dataHash = digest;
            ivAndKeyList.addAll(asList(digest));
        }

        md.reset();

        // Bytes 0 to 31 become the 256-bit AES key and bytes 32 to 47 the 128-bit IV.
        final SecretKeySpec theKey = new SecretKeySpec(CryptoUtils.asArray(ivAndKeyList.subList(0, 32)), "AES");
        final byte[] theIV = CryptoUtils.asArray(ivAndKeyList.subList(32, 48));
        return new Pair<SecretKeySpec, byte[]>(theKey, theIV);
    }

    /**
     * Boxes each byte so digest output can be appended to the growing list.
     */
    private static List<Byte> asList(byte[] bytes) {
        final List<Byte> result = new ArrayList<>(bytes.length);
        for (byte current : bytes) {
            result.add(current);
        }
        return result;
    }

    /**
     * Unboxes a list, such as a subList view, back into a primitive array of the same length.
     */
    private static byte[] asArray(List<Byte> byteList) {
        final byte[] result = new byte[byteList.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = byteList.get(i);
        }
        return result;
    }
}
