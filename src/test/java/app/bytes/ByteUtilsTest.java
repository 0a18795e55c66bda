/*
 * Checks ByteUtils' range comparison, bounds checking and byte-order reversal with small inputs
 * whose results can be traced by hand.
 */
package app.bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void rangesBoundsAndByteOrder() {
        byte[] a = {1, 2, 3, 4};
        byte[] b = {9, 2, 3, 7};
        // With offset 1 and count 2 the ranges are {2,3} and {2,3}; count 3 adds 4 against 7, so
        // they differ.
        assertTrue(ByteUtils.rangeEquals(a, 1, b, 1, 2));
        assertFalse(ByteUtils.rangeEquals(a, 1, b, 1, 3));

        // 4 + 6 reaches size 10 exactly and passes; the throws below cover 5 + 6 = 11, a negative
        // offset, an offset past the end with count 0, and a sum that overflows long.
        ByteUtils.checkOffsetAndCount(10, 4, 6);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteUtils.checkOffsetAndCount(10, 5, 6));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteUtils.checkOffsetAndCount(10, -1, 2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteUtils.checkOffsetAndCount(10, 11, 0));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> ByteUtils.checkOffsetAndCount(Long.MAX_VALUE, 1, Long.MAX_VALUE));

        assertEquals(0x44332211, ByteUtils.reverseBytes(0x11223344));
        // The top byte lands in the lowest position with no sign bits carried along.
        assertEquals(0x000000F0, ByteUtils.reverseBytes(0xF0000000));
        assertEquals((short) 0x3412, ByteUtils.reverseShort((short) 0x1234));
        assertEquals((short) 0x00F0, ByteUtils.reverseShort((short) 0xF000));
    }
}
