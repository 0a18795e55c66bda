/*
 * Reads a card object of known hex length in blocks and turns bytes into text or a certificate.
 * buildBuffer sizes a big-endian buffer, and fillBuffer fills it with one command per block of up
 * to 255 bytes, each sent through the inherited transceiveRaw. splitChunks supplies the two offset
 * bytes for each command. toHexString and parseCertificate let subclasses read a length field and
 * decode the result, and each returns null instead of throwing.
 */
package nfc.reader2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import app.nfc.card.NfcCardBase;

public abstract class ApduCodec extends NfcCardBase {

    /**
     * Cuts seq into pieces of n characters and always appends what is left, so a length divisible
     * by n ends with an empty string: n 2 and "01fe" give "01", "fe", "".
     */
    private ArrayList<String> splitChunks(int n, String seq) {
        char[] origT = seq.toCharArray();
        ArrayList<String> result = new ArrayList<String>();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < origT.length; i++) {
            stringBuilder.append(origT[i]);
            if ((i+1) % n != 0) continue;
            result.add(stringBuilder.toString());
            stringBuilder.delete(0, stringBuilder.length());
        }
        result.add(stringBuilder.toString());
        return result;
    }

    protected ByteBuffer buildBuffer(String dataLength, int size, int certNum) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        return fillBuffer(byteBuffer, dataLength, certNum);
    }

    protected ByteBuffer fillBuffer(ByteBuffer byteBuffer, String dataLength, int certNum) {
        try {
            // Four bytes are added to the parsed length: with "0300", sz is 772, so four commands
            // run and the last requests 772 % 255 = 7 bytes.
            int sz = Integer.parseInt(dataLength, 16) + 4;
            int commandCycles = (int) Math.ceil(sz / 255f);
            int input = sz % 255;
            // one 00 B0 command per block of up to 255 bytes, offset in P1/P2
            for (int i = 0; i < commandCycles; i++) {
                // The offset is padded to four hex digits and split into byte pairs: block 2 has
                // offset 510, "01fe", so P1 is 0x01 and P2 0xFE, and the inner loop stops before
                // the trailing empty chunk.
                ArrayList<String> splittedVals = splitChunks(2, String.format("%4s", Integer.toHexString(i * 255)).replace(" ", "0"));
                byte[] mainDef = {0x00, (byte) 0xB0};
                ByteBuffer commonCommand = ByteBuffer.allocate(5);
                commonCommand.put(mainDef);
                for (int j = 0; j < splittedVals.size() - 1; j++) {
                    if (splittedVals.get(j) != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        outputStream.write(Integer.parseInt(splittedVals.get(j), 16));
                        commonCommand.put(outputStream.toByteArray());
                    }
                }
                // Every block asks for 0xFF bytes except the last, which asks only for the
                // remainder when the total is not a multiple of 255.
                if (i == commandCycles - 1 && input != 0) commonCommand.put(new byte[]{(byte) input});
                else commonCommand.put(new byte[]{(byte) 0xFF});
                byte[] dynamicallyCommand = commonCommand.array();
                byteBuffer.put(transceiveRaw(dynamicallyCommand, certNum).getData());
            }
        } catch (Exception e) {
            // Any exception, including data that overruns the buffer, makes the whole read return
            // null.
            return null;
        }
        return byteBuffer;
    }

    protected String toHexString(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    protected X509Certificate parseCertificate(byte[] certBytes) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(certBytes);
        X509Certificate x509Cert = null;
        try {
            x509Cert = X509Certificate.getInstance(inputStream);
        } catch (CertificateException e) {}
        return x509Cert;
    }
}
