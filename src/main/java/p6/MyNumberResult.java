/*
 * The number bytes are decoded as UTF-8 during construction, which may throw
 * UnsupportedEncodingException. The number is the only constructor argument that is kept. The
 * signature, key and signed data are filled in later through the setters.
 */
package p6;

import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

/** The 12-digit number of the card, with the blocks it was read and signed with. */
public class MyNumberResult {
    private final String individualNumber;
    /**
     * Null until the matching setter is called.
     */
    private byte[] signature;
    private byte[] randomKey;
    private byte[] signedData;
    private PublicKey publicKey;

    public MyNumberResult(byte[] serialNumber, byte[] header, byte[] holderBlock,
                          byte[] rawCertificate, PublicKey certificateKey, byte[] decryptedRecord,
                          byte[] expiryBlock, byte[] keyBlock, byte[] signatureBlock,
                          byte[] challenge) throws UnsupportedEncodingException {
        // A null serialNumber throws NullPointerException here; the text is not checked for length
        // or digits.
        this.individualNumber = new String(serialNumber, "UTF-8");
    }

    public String getIndividualNumber() {
        return individualNumber;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setRandomKey(byte[] randomKey) {
        this.randomKey = randomKey;
    }

    public void setSignedData(byte[] signedData) {
        this.signedData = signedData;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }
}
