/*
 * Holds an ISO 7816 command APDU as its header bytes CLA, INS, P1 and P2, plus an optional data
 * field and an optional Le byte. It can be built from numbers or from hex strings, and toBytes
 * serializes it.
 */
package app.nfc.card;

import java.nio.ByteBuffer;

import util.HexCodec;

public class CommandApdu implements Cloneable {

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private Byte le;
    private byte[] data = null;
    private boolean isLong;

    public CommandApdu(int p, int le) {
        // INS 0xB0 is READ BINARY. p is split into two bytes, so 0x8105 gives P1 0x81 and P2 0x05.
        this(0x00, 0xb0, (p & 0xff00) >> 8, p & 0xff, le);
    }

    public CommandApdu(int cla, int ins, int p1, int p2, int le) {
        this.cla = (byte) cla;
        this.ins = (byte) ins;
        this.p1 = (byte) p1;
        this.p2 = (byte) p2;
        // Each value is cut to its low byte, so le 0x100 is stored as 0x00.
        this.le = (byte) le;

        this.validate(toUnsigned(this.cla));
        this.validate(toUnsigned(this.ins));
        this.validate(toUnsigned(this.p1));
        this.validate(toUnsigned(this.p2));
        this.validate(toUnsigned(this.le));
    }

    int toUnsigned(int value) {
        return value & 0xFF;
    }

    @Override
    public CommandApdu clone() {
        try {

            return (CommandApdu) super.clone();

        } catch (CloneNotSupportedException e) {

            return null;
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    void validate(int ubyte) {

        // round-trips the value through the hex codec; the result is not used
        HexCodec.fromHex(HexCodec.toHex(ubyte));
    }

    /**
     * At least four bytes are required, or ByteBuffer.get throws. With isLong, the fifth byte
     * becomes Le and any later bytes are ignored. Otherwise every byte after the header becomes
     * data and Le stays null.
     */
    public CommandApdu(boolean isLong, String... hexs) {

        this.isLong = isLong;

        byte[] tmp = HexCodec.fromHexStrings(hexs);

        ByteBuffer bf = ByteBuffer.allocate(tmp.length);
        bf.put(tmp);
        // clear sets the position back to 0 after put, so reading starts at CLA.
        bf.clear();
        this.cla = bf.get();
        this.ins = bf.get();
        this.p1 = bf.get();
        this.p2 = bf.get();

        if(tmp.length > 4){

            if(this.isLong){

                this.le = bf.get();

            }else{

                bf.get(this.data = new byte[tmp.length - 4], 0, tmp.length - 4);
            }
        }
    }

    /**
     * For example, 3 data bytes with Le 0 give 4 header bytes, Lc 0x03, the 3 data bytes and Le,
     * which is 9 bytes. Lc is data.length cast to a byte, so 256 data bytes would write 0x00.
     */
    public byte [] toBytes() {

        if (data == null) return (le != null) ?
                new byte[]{cla, ins, p1, p2, (byte) (le & 0xff)} :
                new byte[]{cla, ins, p1, p2};

        byte[] h = new byte[]{cla, ins, p1, p2, (byte) data.length}; // 5 = 4(CLA to P2) + 1(Lc)
        int datLen = h.length + data.length; // header(5byte) + data(size)

        byte[] hD = new byte[datLen];

        System.arraycopy(h, 0, hD, 0, h.length);
        System.arraycopy(data, 0, hD, h.length, data.length);

        if ( le != null ) {

            byte[] len = new byte[datLen + 1]; // 1byte(Le)

            System.arraycopy(hD, 0, len, 0, hD.length);

            len[len.length - 1] = (byte) (le & 0xff);

            hD = len;
        }

        return hD;
    }
}
