/*
 * Holds fixed time-out values read through getValue; RecordReader applies this one with
 * IsoDep.setTimeout before it connects.
 */
package config;

public enum NfcTimeouts {
    /** The IsoDep time-out of one card command, in milliseconds. */
    CORD_COMMAND_TIMEOUT_MILLS(5000);

    private final int value;

    NfcTimeouts(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
