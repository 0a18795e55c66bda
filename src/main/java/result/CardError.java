/*
 * Holds a failed step as three final values set once in the constructor and read back through
 * getters.
 */
package result;

/**
 * A failed card step: the message (a code such as M.ERR.COM.3), its detail and the tries left on
 * a secret, or -1.
 */
public class CardError {
    private final String message;
    private final String detail;
    private final int retryCount;

    public CardError(String message, String detail, int retryCount) {
        this.message = message;
        this.detail = detail;
        this.retryCount = retryCount;
    }

    public String getMessage() {
        return message;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
