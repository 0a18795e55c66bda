/*
 * copyOf leaves room after the table, and arraycopy fills it with the key; a 3-byte table and a
 * 2-byte key give 5 bytes.
 */
package app.nfc.card;

import java.util.Arrays;

/** Builds the challenge of RandomKeyGenerator: the key table, then the key. */
class KeyCipher {

    byte[] encrypt(byte[] table, byte[] key) {
        byte[] challenge = Arrays.copyOf(table, table.length + key.length);
        System.arraycopy(key, 0, challenge, table.length, key.length);
        return challenge;
    }
}
