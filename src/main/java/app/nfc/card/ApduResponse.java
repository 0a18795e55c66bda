/*
 * Splits a raw card reply into its data and its two status bytes, and gives the status word as a
 * number and as hex text.
 */
package app.nfc.card;

import java.util.Arrays;
import java.util.Locale;

/** A card reply split into its data and the two status bytes at its end. */
public class ApduResponse {
    private final byte[] data;
    private final int sw1;
    private final int sw2;

    /**
     * A reply shorter than two bytes gives empty data and status 0. For example, reply 01 02 90 00
     * gives data 01 02, sw1 0x90 and sw2 0x00.
     */
    public ApduResponse(byte[] reply) {
        int dataLength = Math.max(reply.length - 2, 0);
        this.data = Arrays.copyOf(reply, dataLength);
        // & 0xFF reads the byte as unsigned, so 0x90 becomes 144 rather than -112.
        this.sw1 = reply.length < 2 ? 0 : reply[dataLength] & 0xFF;
        this.sw2 = reply.length < 2 ? 0 : reply[dataLength + 1] & 0xFF;
    }

    public byte[] getData() {
        return data;
    }

    public int getSw1() {
        return sw1;
    }

    public int getSw2() {
        return sw2;
    }

    public int getStatusWord() {
        // For example, 0x6A and 0x82 give 0x6A82, and 90 00 gives 0x9000, the only status exchange
        // accepts.
        return (sw1 << 8) | sw2;
    }

    /** The status word as four hex digits, such as "6A82". */
    public String getCause() {
        return String.format(Locale.ROOT, "%04X", getStatusWord());
    }
}
