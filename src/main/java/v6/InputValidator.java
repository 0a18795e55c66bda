/*
 * Accepts a reader time-out in milliseconds only from 1 up to 600000 inclusive, so zero and
 * negative values fail.
 */
package v6;

public final class InputValidator {

    /** The longest reader time-out: ten minutes. */
    private static final int MAX_TIMEOUT_MILLIS = 600000;

    private InputValidator() {}

    public static boolean isValidTimeout(int timeoutMillis) {
        return timeoutMillis > 0 && timeoutMillis <= MAX_TIMEOUT_MILLIS;
    }
}
