package app.bytes;

import java.nio.charset.Charset;

final class ByteUtils {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Returns true if the {@code byteCount} bytes of {@code a} starting at {@code startA} equal the
     * {@code byteCount} bytes of {@code b} starting at {@code startB}.
     */
    public static boolean rangeEquals(byte[] a, int startA, byte[] b, int startB, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            if (a[i + startA] != b[i + startB]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws if {@code offset..offset + byteCount} is not within {@code 0..size}.
     */
    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing keeps the sign bit, so this is negative if either value is. Testing size - offset
        // < byteCount avoids computing offset + byteCount, which could overflow.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }

    public static int reverseBytes(int i) {
        // For example, 0x11223344 becomes 0x44332211. Using >>> stops the top byte from
        // sign-extending.
        return ((i & 0xff) << 24) |
                ((i & 0xff00) << 8) |
                ((i & 0xff0000) >>> 8) |
                ((i & 0xff000000) >>> 24);
    }

    public static short reverseShort(short s) {
        // The mask drops the sign extension a negative short gets when widened to int.
        int i = s & 0xffff;
        return (short) (((i & 0xff) << 8) | ((i & 0xff00) >>> 8));
    }

    public static void sneakyThrow(Throwable t) {
        // T is inferred as Error, so no throws clause is needed.
        ByteUtils.<Error>rethrowUnchecked(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
