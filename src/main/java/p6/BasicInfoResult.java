/*
 * Built once from the bytes read off the card. The four texts are decoded as UTF-8 in the
 * constructor, which may throw UnsupportedEncodingException. The raw blocks are kept as given for
 * getSignedPersonalInformation, which encodes them as base64 inside a JSON object. The signature,
 * key and signed data are filled in later through the setters.
 */
package p6;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The basic information of the card (name, address, birth date, sex) with the blocks it was read
 * and signed with.
 */
public class BasicInfoResult {
    private final String name;
    private final String address;
    private final String birthday;
    private final String gender;
    private final byte[] rawBuffer;
    private final byte[] holderBlock;
    private final byte[] rawCertificate;
    private final byte[] decryptedCert;
    /**
     * Null until the matching setter is called.
     */
    private byte[] signature;
    private byte[] randomKey;
    private byte[] signedData;
    private PublicKey publicKey;

    public BasicInfoResult(byte[] name, byte[] address, byte[] birthday, byte[] gender,
                           byte[] rawBuffer, byte[] holderBlock, byte[] rawCertificate,
                           PublicKey certificateKey, byte[] decryptedCert, byte[] issuerBlock,
                           byte[] keyBlock, byte[] signatureBlock, byte[] challenge)
            throws UnsupportedEncodingException {
        // Decoding happens here, so a null text block throws NullPointerException during
        // construction.
        this.name = new String(name, "UTF-8");
        this.address = new String(address, "UTF-8");
        this.birthday = new String(birthday, "UTF-8");
        this.gender = new String(gender, "UTF-8");
        // The arrays are stored by reference, so a caller that changes one afterwards changes what
        // the JSON shows.
        this.rawBuffer = rawBuffer;
        this.holderBlock = holderBlock;
        this.rawCertificate = rawCertificate;
        this.decryptedCert = decryptedCert;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    /**
     * The signed basic information as JSON: the four texts, the basic-information file as read
     * (base64), its SHA-256, the signed blocks and the key file the card signs it with.
     */
    public JSONObject getSignedPersonalInformation() {
        // encode returns null for a null array, and JSONObject.put with a null value leaves that
        // key out of the object.
        try {
            return new JSONObject()
                    .put("name", name)
                    .put("address", address)
                    .put("birthday", birthday)
                    .put("gender", gender)
                    .put("basicInformation", encode(rawBuffer))
                    .put("basicInformationHash", encode(decryptedCert))
                    .put("signedBlocks", encode(holderBlock))
                    .put("signingKey", encode(rawCertificate));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        // NO_WRAP keeps the base64 on one line with no trailing newline.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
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
