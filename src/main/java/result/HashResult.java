/*
 * Keeps the card's answer bytes without copying them; getHash returns that same array.
 */
package result;

/** What the card answered to a signing command: the signature. */
public class HashResult {
    private final byte[] hash;

    public HashResult(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getHash() {
        return hash;
    }
}
