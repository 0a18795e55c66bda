/*
 * Accepts exactly four ASCII digits: 1234 passes, 123 and 12a4 fail, and null fails without
 * throwing.
 */
package util;

public final class InputChecks {

    private InputChecks() {}

    /** The input-support PIN: exactly four digits. */
    public static boolean isValid(String pin) {
        return pin != null && pin.matches("[0-9]{4}");
    }
}
