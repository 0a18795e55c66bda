/*
 * Copies length bytes starting at offset into a new array and leaves the buffer's position just
 * past them.
 */
package app.nfc.card;

import java.nio.ByteBuffer;

public class ByteBufferUtils {

    public static byte[] readBytes(ByteBuffer buffer, int offset, int length) {

        buffer.position(offset);

        byte [] bytes = new byte[length];

        buffer.get(bytes,0, length);

        return bytes;
    }
}
