/*
 * Copies the first capacity bytes of the buffer's backing array from index 0, whatever the
 * buffer's position; a capacity beyond the array's length pads with zeros.
 */
package result;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The first capacity bytes of a buffer that was read from the card. */
public class SignedData {
    private final byte[] payload;

    public SignedData(ByteBuffer buffer, int capacity) {
        this.payload = Arrays.copyOf(buffer.array(), capacity);
    }

    public byte[] getPayload() {
        return payload;
    }
}
