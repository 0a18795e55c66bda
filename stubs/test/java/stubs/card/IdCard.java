// Stand-in for the ID card, a device that no machine here has. It answers the APDUs that the
// project sends through IsoDep.transceive (ShadowCardIsoDep plugs it in) and computes every
// answer from what it holds: the 12-digit number, the basic information, the input-support PIN
// (3 tries) and the signature password (5 tries) with their counters, and RSA keys with the
// signing certificate. It knows the project's commands by building them from the same tokens
// with the project's HexCodec, never from plain bytes.
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.nfc.CardReader;
import app.nfc.card.CommandApdu;
import nfc.reader2.CertificateReader;
import util.HexCodec;

public class IdCard {

    /** The tokens of the commands that the project keeps private, as its readers spell them. */
    private static final String[] SELECT_FILE = {"1KAI3EALG4", "KB057NM3KC", "2FMF1HBM10", "6H9NF8GNL4"};
    private static final String[] NUMBER_FILE = {"1KAI3EALG4", "E64GEFN9KE"};
    private static final String[] BASIC_FILE = {"1KAI3EALG4", "2FMF1HBM10"};
    private static final String[] SIGNED_FILE = {"1KAI3EALG4", "F1GDCJ0A5A"};
    private static final String[] KEY_FILE = {"1KAI3EALG4", "3BABNKCM9K"};
    private static final String[] AUTH_KEY_FILE = {"1KAI3EALG4", "GGG7812AN2"};
    private static final String[] CERT_FILE = {"1KAI3EALG4", "E64GEFN9KE"};
    private static final String[] CERT_HEAD_READ = {"1KAI3EALG4", "17NAJI461C", "1KAI3EALG4", "1KAI3EALG4", "3BABNKCM9K"};
    private static final String[] INTERNAL_AUTH_HEAD = {"5K2CJH3L5C", "ILK196859G", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "ADDBCK0J1A"};
    private static final String[] INTERNAL_AUTH_TAIL = {"E64GEFN9KE", "1KAI3EALG4"};
    private static final String[] SIGN_APP = {"1KAI3EALG4", "KB057NM3KC", "3BABNKCM9K", "6H9NF8GNL4", "3D34KNA0C2", "D3D91KD0D0", "37J83JCHK4", "1KAI3EALG4", "H6K7D064G0", "E64GEFN9KE", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "E64GEFN9KE"};

    /** ISO 7816 READ BINARY and PERFORM SECURITY OPERATION (compute signature) headers. */
    private static final byte[] READ_BINARY = {0x00, (byte) 0xB0};
    private static final byte[] COMPUTE_SIGNATURE = {(byte) 0x80, 0x2A, 0x00, (byte) 0x9A};

    public static final int PIN_TRIES = 3;
    public static final int PASSWORD_TRIES = 5;

    private static KeyPair basicInfoKey;
    private static KeyPair authKey;
    private static PrivateKey signKey;
    private static X509Certificate certificate;

    private enum App { NONE, INPUT_SUPPORT, SIGNATURE }

    private final String pin;
    private final String password;
    private final Map<ByteBuffer, byte[]> inputSupportFiles = new HashMap<>();
    private final Map<ByteBuffer, byte[]> signatureFiles = new HashMap<>();

    private App app = App.NONE;
    private byte[] file;
    private boolean pinVerified;
    private boolean passwordVerified;
    public int pinTries = PIN_TRIES;
    public int passwordTries = PASSWORD_TRIES;
    /** A damaged card: every read fails. */
    public boolean unreadable;

    public IdCard(String number, String name, String address, String birthday, String sex,
                  String pin, String password) {
        this.pin = pin;
        this.password = password;
        try {
            loadKeys();
            byte[] numberFile = concat(tlv(0xDF10, number.getBytes(StandardCharsets.US_ASCII)), new byte[2]);
            byte[] basicFile = tlv(0xFF20, concat(tlv(0xDF21, new byte[8]),
                    tlv(0xDF22, utf8(name)), tlv(0xDF23, utf8(address)),
                    tlv(0xDF24, utf8(birthday)), tlv(0xDF25, utf8(sex))));
            // Hashes of both files, then the card's signature over them from offset 80 on.
            byte[] hashes = concat(sha256(numberFile), sha256(basicFile), new byte[11]);
            byte[] signedFile = tlv(0xFF21, concat(hashes, sign("SHA256withRSA", basicInfoKey.getPrivate(), hashes)));
            inputSupportFiles.put(id(NUMBER_FILE), numberFile);
            inputSupportFiles.put(id(BASIC_FILE), basicFile);
            inputSupportFiles.put(id(SIGNED_FILE), signedFile);
            // The key files: exponent and modulus where CardResponse reads them.
            inputSupportFiles.put(id(KEY_FILE), tlv(0xFF22, keyBlock(331, 39, 46, (RSAPublicKey) basicInfoKey.getPublic())));
            inputSupportFiles.put(id(AUTH_KEY_FILE), tlv(0xFF23, keyBlock(270, 7, 14, (RSAPublicKey) authKey.getPublic())));
            signatureFiles.put(id(CERT_FILE), certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509Certificate certificate() {
        return certificate;
    }

    public static RSAPublicKey authPublicKey() {
        return (RSAPublicKey) authKey.getPublic();
    }

    public byte[] transceive(byte[] apdu) {
        try {
            if (startsWith(apdu, READ_BINARY)) return readBinary(apdu);
            if (startsWith(apdu, COMPUTE_SIGNATURE)) return computeSignature(apdu);
            if (Arrays.equals(apdu, CardReader.selectCommand.toBytes())) return select(App.INPUT_SUPPORT);
            if (Arrays.equals(apdu, HexCodec.fromHexStrings(CertificateReader.selectCommands))
                    || Arrays.equals(apdu, new CommandApdu(false, SIGN_APP).toBytes())) return select(App.SIGNATURE);
            if (startsWith(apdu, CardReader.verifyPinCommand.toBytes())) return verify(App.INPUT_SUPPORT, data(apdu));
            if (startsWith(apdu, CertificateReader.verifyCommand.toBytes())) return verify(App.SIGNATURE, data(apdu));
            if (startsWith(apdu, HexCodec.fromHexStrings(SELECT_FILE))) return selectFile(data(apdu));
            if (Arrays.equals(apdu, HexCodec.fromHexStrings(CERT_HEAD_READ))) return readCertificateHead();
            byte[] head = HexCodec.fromHexStrings(INTERNAL_AUTH_HEAD);
            byte[] tail = HexCodec.fromHexStrings(INTERNAL_AUTH_TAIL);
            if (startsWith(apdu, head) && apdu.length > head.length + tail.length
                    && Arrays.equals(Arrays.copyOfRange(apdu, apdu.length - tail.length, apdu.length), tail)) {
                return internalAuthenticate(Arrays.copyOfRange(apdu, head.length, apdu.length - tail.length));
            }
            return status(0x6D00);
        } catch (GeneralSecurityException e) {
            return status(0x6F00);
        }
    }

    private byte[] select(App selected) {
        app = selected;
        file = null;
        pinVerified = false;
        passwordVerified = false;
        return status(0x9000);
    }

    private byte[] verify(App needed, byte[] secret) {
        if (app != needed) return status(0x6986);
        boolean isPin = needed == App.INPUT_SUPPORT;
        int tries = isPin ? pinTries : passwordTries;
        if (tries == 0) return status(0x6984);
        // A VERIFY with no data always answers with the remaining tries, even after the right
        // secret was given. ISO 7816-4 also lets a card answer 9000 there when no verification is
        // needed.
        if (secret == null) return status(0x63C0 | tries);
        boolean right = Arrays.equals(secret, utf8(isPin ? pin : password));
        tries = right ? (isPin ? PIN_TRIES : PASSWORD_TRIES) : tries - 1;
        if (isPin) {
            pinTries = tries;
            pinVerified = right;
        } else {
            passwordTries = tries;
            passwordVerified = right;
        }
        return right ? status(0x9000) : status(0x63C0 | tries);
    }

    private byte[] selectFile(byte[] fileId) {
        Map<ByteBuffer, byte[]> files = app == App.INPUT_SUPPORT ? inputSupportFiles
                : app == App.SIGNATURE ? signatureFiles : null;
        if (files == null || fileId == null) return status(0x6986);
        file = files.get(ByteBuffer.wrap(fileId));
        return file == null ? status(0x6A82) : status(0x9000);
    }

    private boolean mayRead() {
        return file != null && (app == App.INPUT_SUPPORT ? pinVerified : passwordVerified);
    }

    private byte[] readBinary(byte[] apdu) {
        if (unreadable) return status(0x6581);
        if (!mayRead()) return status(0x6982);
        // P1 and P2 always form one 16-bit offset here. Under ISO 7816-4, a P1 with its top bit
        // set names a short file identifier instead, and only P2 is the offset.
        int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        // Only a one-byte Le is read. An extended Le (a zero followed by two length bytes) is read
        // as 256 here, while ISO 7816-4 takes the two bytes as the length.
        int length = apdu.length > 4 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
        if (offset > file.length) return status(0x6B00);
        return reply(Arrays.copyOfRange(file, offset, Math.min(offset + length, file.length)));
    }

    /** The DER header of the certificate: its tag and length, four bytes. */
    private byte[] readCertificateHead() {
        if (unreadable) return status(0x6581);
        if (!mayRead()) return status(0x6982);
        return reply(Arrays.copyOf(file, 4));
    }

    private byte[] internalAuthenticate(byte[] challenge) throws GeneralSecurityException {
        if (app != App.INPUT_SUPPORT || !pinVerified) return status(0x6982);
        return reply(sign("NONEwithRSA", authKey.getPrivate(), challenge));
    }

    private byte[] computeSignature(byte[] apdu) throws GeneralSecurityException {
        if (app != App.SIGNATURE || !passwordVerified) return status(0x6982);
        byte[] digestInfo = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        return reply(sign("NONEwithRSA", signKey, digestInfo));
    }

    /** What follows the length byte of a command built from tokens, or null for none. */
    private static byte[] data(byte[] apdu) {
        return apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : null;
    }

    private static synchronized void loadKeys() throws Exception {
        if (certificate != null) return;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = IdCard.class.getResourceAsStream("/card/sign.p12")) {
            store.load(in, "standin".toCharArray());
        }
        signKey = (PrivateKey) store.getKey("sign", "standin".toCharArray());
        certificate = (X509Certificate) store.getCertificate("sign");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        basicInfoKey = generator.generateKeyPair();
        authKey = generator.generateKeyPair();
    }

    private static byte[] keyBlock(int size, int exponentAt, int modulusAt, RSAPublicKey key) {
        byte[] block = new byte[size];
        put(block, exponentAt, key.getPublicExponent(), 3);
        put(block, modulusAt, key.getModulus(), 256);
        return block;
    }

    /** The number as an unsigned big-endian value of the given width. */
    private static void put(byte[] into, int at, BigInteger value, int width) {
        byte[] bytes = value.toByteArray();
        int skip = Math.max(bytes.length - width, 0);
        System.arraycopy(bytes, skip, into, at + width - (bytes.length - skip), bytes.length - skip);
    }

    /** A two-byte tag, then a one-byte length, or 82 and two bytes past 127. */
    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag >> 8);
        out.write(tag);
        if (value.length > 127) {
            out.write(0x82);
            out.write(value.length >> 8);
        }
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static ByteBuffer id(String[] tokens) {
        return ByteBuffer.wrap(HexCodec.fromHexStrings(tokens));
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(Arrays.copyOf(bytes, prefix.length), prefix);
    }

    private static byte[] reply(byte[] data) {
        return concat(data, status(0x9000));
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
