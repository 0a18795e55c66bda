/*
 * Returns the 32-byte SHA-256 digest of the data. It takes a new MessageDigest on each call, so
 * callers share no digest state.
 */
package app.nfc.card;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Hasher {

    private Sha256Hasher() {}

    public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
