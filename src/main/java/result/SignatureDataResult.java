/*
 * Keeps the certificate bytes, serial number and expiry as final values set at construction; the
 * array and the Date are stored by reference, so later changes by the caller show through.
 */
package result;

import java.math.BigInteger;
import java.util.Date;

/** The signing certificate as read from the card, with its serial number and end of validity. */
public class SignatureDataResult {
    private final byte[] signatureData;
    private final BigInteger serialNumber;
    private final Date notAfter;

    public SignatureDataResult(byte[] signatureData, BigInteger serialNumber, Date notAfter) {
        this.signatureData = signatureData;
        this.serialNumber = serialNumber;
        this.notAfter = notAfter;
    }

    public byte[] getSignatureData() {
        return signatureData;
    }
}
