/*
 * Carries a message (a built code or a resource string), a numeric code and a hex status detail;
 * getErrorMessage returns the message, and getErrorType returns the same value as getCode.
 */
package errors;

/**
 * A failed card step. The code is the tries left on a secret, or -1, and is also the error type
 * that NfcCardService hands on.
 */
public class CardException extends Exception {
    /**
     * Holds the tries left from a 63Cx status, 0 to 15, or -1 for every other failure built in
     * NfcCardBase.
     */
    private final int code;
    private final String detail;

    public CardException(String message, int code, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public int getCode() {
        return code;
    }

    public int getErrorType() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
