/*
 * Joins three byte arrays end to end into a new array whose length is the sum of theirs; a null
 * argument throws NullPointerException.
 */
package app.nfc.card;

public class ByteArrayJoiner {

    public byte[] concatThree(byte[] first, byte[] second, byte[] third) {
        byte[] joined = new byte[first.length + second.length + third.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        System.arraycopy(third, 0, joined, first.length + second.length, third.length);
        return joined;
    }
}
