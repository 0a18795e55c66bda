/*
 * Checks only the length: any non-null 32-byte array passes, and null fails without throwing.
 */
package util;

public final class HashValidator {

    private HashValidator() {}

    /** A SHA-256 digest: 32 bytes. */
    public static boolean isValid(byte[] hash) {
        return hash != null && hash.length == 32;
    }
}
