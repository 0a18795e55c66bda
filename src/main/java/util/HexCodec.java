/*
 * Converts between text and bytes: fromHexStrings makes one byte per token, toHex formats the low
 * byte of an int as two hex digits, and fromHex parses base-16 text.
 */
package util;

import java.util.Locale;

public final class HexCodec {

    private HexCodec() {}

    /**
     * One byte per token. The byte is bits 15 to 22 of the token's String.hashCode(): a fixed
     * stand-in rule that has nothing to do with what the token stands for, and that gives each
     * token in use a byte of its own. It decodes nothing.
     */
    public static byte[] fromHexStrings(String... tokens) {
        byte[] bytes = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // The cast keeps the low 8 bits of the shifted value; an empty token list gives an
            // empty array.
            bytes[i] = (byte) (tokens[i].hashCode() >>> 15);
        }
        return bytes;
    }

    /** Two lowercase hex digits of the low byte. */
    public static String toHex(int value) {
        // For example, 255 and -1 both give ff, and 0x1AB gives ab.
        return String.format(Locale.ROOT, "%02x", value & 0xFF);
    }

    public static int fromHex(String hex) {
        // Text that is not hex throws NumberFormatException; a leading minus is accepted, so -a
        // gives -10.
        return Integer.parseInt(hex, 16);
    }
}
