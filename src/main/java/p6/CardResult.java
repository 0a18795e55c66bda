/*
 * Wraps a count taken from a 63Cx status, 0 to 15; RecordReader also uses 0 for a blocked secret.
 */
package p6;

/** The tries left on a secret of the card. */
public class CardResult {
    private final int retryCount;

    public CardResult(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
