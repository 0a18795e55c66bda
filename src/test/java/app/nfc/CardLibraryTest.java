/*
 * Exercises the card library against an IdCard that ShadowCardIsoDep answers for: APDU encoding,
 * tag and record parsing, PIN and password checks, signing, and the service's asynchronous error
 * reporting. Every test starts from setUp's fresh card, and the correct calls enter its PIN 1234
 * and password PASSWORD1. Errors are checked by their message strings. In the tests below, the
 * part before the last dot names the step, and the suffix gives the case: .1 when no card answers,
 * .2 for a wrong secret, .3 when the counter is at zero, and .4 for any other status word.
 */
package app.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.tech.IsoDep;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.nfc.card.ApduResponse;
import app.nfc.card.CommandApdu;
import app.nfc.card.NfcCardBase;
import app.nfc.card.NfcCardService;
import errors.CardException;
import exceptions.CardDataException;
import nfc.reader.ReaderCallback;
import nfc.reader2.CertificateReader;
import nfc.reader2.DataWriter;
import nfc.reader2.SecureChannelReader;
import result.CardError;
import stubs.card.IdCard;
import stubs.card.ShadowCardIsoDep;
import util.HashValidator;
import util.HexCodec;
import util.InputChecks;
import v6.InputValidator;

/** The card library against the card stand-in, and the rules its steps rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class CardLibraryTest {

    private Activity activity;
    private IdCard card;
    private IsoDep isoDep;

    @Before
    public void setUp() {
        // A fully set-up Robolectric activity is the Context the readers get, and the tests read
        // expected resource messages from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        card = new IdCard("123456789018", "Name", "Address", "19800101", "2", "1234", "PASSWORD1");
        // The shadow's card field is static, so each test installs its own fresh card here; tests
        // that set it to null or use up tries cannot affect the next one.
        ShadowCardIsoDep.card = card;
        // IsoDep.get on the shadow's tag yields the object every reader under test talks through.
        isoDep = IsoDep.get(ShadowCardIsoDep.tag());
    }

    /**
     * Returns the thrown CardException so callers can check its message, code or detail;
     * assertThrows fails if the step returns normally or throws another type.
     */
    private static CardException cardError(ThrowingStep step) {
        return assertThrows(CardException.class, step::run);
    }

    /**
     * Lets steps that throw checked exceptions be written as lambdas and handed to assertThrows as
     * step::run.
     */
    private interface ThrowingStep {
        void run() throws Exception;
    }

    @Test
    public void commandApduBytes() {
        // The offset 0x0123 splits into 0x01 and 0x23 as the two parameter bytes, and length 5
        // becomes the last byte.
        assertArrayEquals(new byte[] {0x00, (byte) 0xB0, 0x01, 0x23, 0x05}, new CommandApdu(0x0123, 5).toBytes());
        // Length 256 is written as its low byte, 0x00.
        assertArrayEquals(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00, 0x00}, new CommandApdu(0, 256).toBytes());

        String[] tokens = {"1KAI3EALG4", "EK8GJF33DC", "1KAI3EALG4", "0HJAEJ0C8E"};
        // The expected header is built from the same tokens, so the test never depends on what
        // they decode to.
        byte[] header = HexCodec.fromHexStrings(tokens);
        CommandApdu verify = new CommandApdu(false, tokens);
        assertArrayEquals(header, verify.toBytes());
        // Data is set on the clone only; the original is compared again below to show the clone's
        // data does not reach it.
        CommandApdu withData = verify.clone();
        withData.setData(new byte[] {7, 8, 9});
        // Expected bytes: the header's first four bytes, then 3 as the data length, then 7, 8, 9,
        // eight bytes in all.
        byte[] expected = Arrays.copyOf(header, 8);
        expected[4] = 3;
        expected[5] = 7;
        expected[6] = 8;
        expected[7] = 9;
        assertArrayEquals(expected, withData.toBytes());
        assertArrayEquals(header, verify.toBytes());

        // Past the header: data, or with isLong a fifth byte that becomes Le.
        CommandApdu select = new CommandApdu(false, "1KAI3EALG4", "KB057NM3KC", "2FMF1HBM10", "6H9NF8GNL4", "1KAI3EALG4", "E64GEFN9KE");
        byte[] selectBytes = select.toBytes();
        // The fifth byte is 2, matching the two data bytes that come from the last two tokens.
        assertEquals(2, selectBytes[4]);
        assertArrayEquals(HexCodec.fromHexStrings("1KAI3EALG4", "E64GEFN9KE"), Arrays.copyOfRange(selectBytes, 5, 7));
        CommandApdu read = new CommandApdu(true, "1KAI3EALG4", "17NAJI461C", "1KAI3EALG4", "1KAI3EALG4", "3BABNKCM9K", "E64GEFN9KE");
        // With isLong true only the first five tokens come out; the sixth is not sent.
        assertArrayEquals(HexCodec.fromHexStrings("1KAI3EALG4", "17NAJI461C", "1KAI3EALG4", "1KAI3EALG4", "3BABNKCM9K"), read.toBytes());
    }

    @Test
    public void cardResponseAndRecordsParsing() throws Exception {
        // An 11-byte header, an unread tag, then name and a long (82) address.
        byte[] longAddress = new byte[200];
        // 200 is written in long form: 0x82 says two length bytes follow, 0x00 and 200; as a Java
        // byte 200 is -56, so the parser has to read it unsigned.
        Arrays.fill(longAddress, (byte) 'a');
        // 11 + 7 (DF22, length 4, Taro) + 205 (DF23, three length bytes, 200 value bytes) + 3
        // (empty DF26) + 4 (DF25 with M) = 230, so the buffer is filled exactly.
        ByteBuffer basic = ByteBuffer.allocate(11 + 7 + 205 + 3 + 4);
        basic.put(new byte[11]).put(new byte[] {(byte) 0xDF, 0x22, 4}).put("Taro".getBytes(StandardCharsets.UTF_8));
        basic.put(new byte[] {(byte) 0xDF, 0x23, (byte) 0x82, 0x00, (byte) 200}).put(longAddress);
        basic.put(new byte[] {(byte) 0xDF, 0x26, 0}).put(new byte[] {(byte) 0xDF, 0x25, 1, 'M'});
        CardResponse response = new CardResponse(basic);
        // Values are matched by tag, not by position: DF22 gives the name, DF23 the hash block,
        // the empty DF26 a zero-length id block, and DF25, last in the buffer, the trailer.
        assertEquals("Taro", new String(response.getCardInfoA(), StandardCharsets.UTF_8));
        assertArrayEquals(longAddress, response.getHashBlock());
        assertEquals(0, response.getCardIdBlock().length);
        assertArrayEquals(new byte[] {'M'}, response.getTrailerBlock());
        // The digest covers every byte after the 11-byte header, positions 11 to 229.
        byte[] tail = Arrays.copyOfRange(basic.array(), 11, basic.capacity());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(tail), response.getDecryptedCert());

        ByteBuffer truncated = ByteBuffer.allocate(14);
        // The length byte claims 9 value bytes but the buffer ends right after it, and the
        // constructor must reject that with UnsupportedEncodingException.
        truncated.put(new byte[11]).put(new byte[] {(byte) 0xDF, 0x22, 9});
        assertThrows(java.io.UnsupportedEncodingException.class, () -> new CardResponse(truncated));

        byte[] bytes = new byte[340];
        // Each byte equals its index mod 256, so a wrong record offset shows up as a mismatch.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        CardRecords records = new CardRecords(ByteBuffer.wrap(bytes));
        // Record one is the first 336 bytes; two (8 to 44) and three (43 to 79) are 37 bytes each
        // and share bytes 43 and 44; four is the 256 bytes from 80 to 335; bytes 336 to 339 are in
        // no record.
        assertArrayEquals(Arrays.copyOfRange(bytes, 0, 336), records.getRecordOne());
        assertArrayEquals(Arrays.copyOfRange(bytes, 8, 45), records.getRecordTwo());
        assertArrayEquals(Arrays.copyOfRange(bytes, 43, 80), records.getRecordThree());
        assertArrayEquals(Arrays.copyOfRange(bytes, 80, 336), records.getRecordFour());
        // The tail digest is SHA-256 over bytes 5 to 74.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(bytes, 5, 75)),
                records.getDecodedTail());
        // 335 bytes is one short of the 336 that record one takes, so parseCardInfo must refuse
        // it.
        assertThrows(CardDataException.class, () -> new CardResponse().parseCardInfo(ByteBuffer.allocate(335)));

        CardResponse header = new CardResponse();
        ByteBuffer number = ByteBuffer.allocate(17);
        // Layout: bytes 1 and 2, a length byte 12, twelve ASCII digits, then two trailing zero
        // bytes.
        number.put(new byte[] {1, 2, 12}).put("123456789018".getBytes(StandardCharsets.US_ASCII)).put(new byte[2]);
        header.parseHeader(number);
        assertEquals("123456789018", new String(header.getSerialNumber(), StandardCharsets.US_ASCII));
        // 15 = 3 leading bytes + 12 digits; the two trailing bytes are left out of the header.
        assertEquals(15, header.getHeader().length);
    }

    @Test
    public void verifyPinMapsTheStatusWord() throws Exception {
        CardReader reader = new CardReader(activity);
        // A wrong PIN gives code 2, the same number the service test below reports as CardError's
        // retry count.
        CardException wrong = cardError(() -> reader.unlockCard("4321", isoDep));
        assertEquals("M.ERR.F_JLA_JPK_11.2", wrong.getErrorMessage());
        assertEquals(2, wrong.getCode());
        reader.unlockCard("1234", isoDep);
        // The correct PIN puts the card's counter back to PIN_TRIES after the earlier wrong entry.
        assertEquals(IdCard.PIN_TRIES, card.pinTries);

        card.pinTries = 0;
        // With the counter at zero even the correct PIN fails, with code -1 in place of a count.
        CardException blocked = cardError(() -> reader.unlockCard("1234", isoDep));
        assertEquals("M.ERR.F_JLA_JPK_11.3", blocked.getErrorMessage());
        assertEquals(-1, blocked.getCode());

        // authenticate: sign mode reads the number, auth mode the basic information.
        card.pinTries = IdCard.PIN_TRIES;
        // The counter was left at zero above and is restored first; a five-digit PIN then fails
        // with the ERROR_EMPTY_INPUT resource text, not a card message.
        CardException badPin = cardError(() -> reader.authenticate("12345", true, isoDep));
        assertEquals(activity.getString(res.ResStrings.ERROR_EMPTY_INPUT), badPin.getErrorMessage());
        // The same kind of wrong PIN sent through authenticate reports prefix 10, not 11 as from
        // unlockCard, so the prefix tells which step failed.
        assertEquals("M.ERR.F_JLA_JPK_10.2", cardError(() -> reader.authenticate("0000", false, isoDep)).getErrorMessage());
        assertEquals("123456789018", new String(reader.authenticate("1234", true, isoDep).getSerialNumber(), StandardCharsets.US_ASCII));
    }

    @Test
    public void internalAuthenticateSignsTheChallengeWithTheCardKey() throws Exception {
        CardReader reader = new CardReader(activity);
        CardResponse response = reader.authenticate("1234", false, isoDep);
        // In auth mode the bytes from getChallenge parse as an RSA public key equal to
        // IdCard.authPublicKey.
        PublicKey key = response.parsePublicKey(response.getChallenge(), "RSA");
        assertEquals(IdCard.authPublicKey(), key);
        // The 51-byte challenge is signed as given, with no hashing, hence NONEwithRSA for the
        // check.
        byte[] challenge = new byte[51];
        Arrays.fill(challenge, (byte) 5);
        byte[] signed = reader.internalAuthenticate(isoDep, challenge, false);
        // 256 bytes is the length of a signature from a 2048-bit RSA key.
        assertEquals(256, signed.length);
        response.verifySignature(key, signed, challenge, "NONEwithRSA");
        // The same signature checked against an all-zero challenge of the same length must fail
        // with CardDataException.
        assertThrows(CardDataException.class, () -> response.verifySignature(key, signed, new byte[51], "NONEwithRSA"));

        // The card signs only after the PIN: a fresh select drops it.
        new CardReader(activity).unlockCard("1234", isoDep);
        // The PIN was entered through a second CardReader and the select goes straight to the
        // card, so the failure with 13.4 comes from the card's state, not from either reader
        // object.
        card.transceive(CardReader.selectCommand.toBytes());
        assertEquals("M.ERR.F_JLA_JPK_13.4", cardError(() -> reader.internalAuthenticate(isoDep, challenge, false)).getErrorMessage());
    }

    @Test
    public void dataWriterMapsTheStatusWord() throws Exception {
        DataWriter writer = new DataWriter(activity);
        // A wrong password reports 07.2 with code 4, and a correct write returns null, not a
        // result object.
        CardException wrong = cardError(() -> writer.writeData("WRONGPASS", isoDep));
        assertEquals("M.ERR.F_JLA_JPK_07.2", wrong.getErrorMessage());
        assertEquals(4, wrong.getCode());
        assertNull(writer.writeData("PASSWORD1", isoDep));
        card.passwordTries = 0;
        assertEquals("M.ERR.F_JLA_JPK_07.3", cardError(() -> writer.writeData("PASSWORD1", isoDep)).getErrorMessage());
        // With no card installed the transceive itself fails, giving the .1 case.
        ShadowCardIsoDep.card = null;
        assertEquals("M.ERR.F_JLA_JPK_07.1", cardError(() -> writer.writeData("PASSWORD1", isoDep)).getErrorMessage());
    }

    @Test
    public void transceiveRawMapsTheStatusWord() throws Exception {
        // A local subclass exposes transceiveRaw to the test; its constructor sets the inherited
        // context and the IsoDep before any send.
        class Raw extends NfcCardBase {
            Raw() {
                context = activity;
                setIsoDep(isoDep);
            }

            ApduResponse send(byte[] apdu, int code) throws CardException {
                // The int picks the message prefix: 3 gives M.ERR.F_JLA_JPK_03 in every case
                // below.
                return transceiveRaw(apdu, code);
            }
        }
        Raw raw = new Raw();
        byte[] select = HexCodec.fromHexStrings(CertificateReader.selectCommands);
        // Cloned so that setting data leaves the shared static verifyCommand unchanged.
        CommandApdu verify = CertificateReader.verifyCommand.clone();
        verify.setData("WRONGPASS".getBytes(StandardCharsets.UTF_8));
        byte[] wrongPassword = verify.toBytes();
        // A successful response is returned rather than thrown and exposes status word 0x9000.
        ApduResponse selected = raw.send(select, 1);
        assertEquals(0x9000, selected.getStatusWord());

        CardException wrong = assertThrows(CardException.class, () -> raw.send(wrongPassword, 3));
        assertEquals("M.ERR.F_JLA_JPK_03.2", wrong.getErrorMessage());
        assertEquals(4, wrong.getCode());
        // Once the password counter is zero the same command reports .3 instead of .2.
        card.passwordTries = 0;
        assertEquals("M.ERR.F_JLA_JPK_03.3", assertThrows(CardException.class, () -> raw.send(wrongPassword, 3)).getErrorMessage());
        // A read after the failed verifies gets a status with no case of its own, so it reports .4
        // and keeps the status word as four hex digits in getDetail.
        CardException other = assertThrows(CardException.class, () -> raw.send(new CommandApdu(0, 4).toBytes(), 3));
        assertEquals("M.ERR.F_JLA_JPK_03.4", other.getErrorMessage());
        assertEquals("6982", other.getDetail());
        ShadowCardIsoDep.card = null;
        // Even the select fails once no card is installed, giving .1.
        assertEquals("M.ERR.F_JLA_JPK_03.1", assertThrows(CardException.class, () -> raw.send(select, 3)).getErrorMessage());
    }

    @Test
    public void inputChecks() throws Exception {
        // PINs must be exactly four ASCII digits: null, empty, three or five digits, a letter and
        // full-width digits all fail.
        assertTrue(InputChecks.isValid("0123"));
        for (String pin : new String[] {null, "", "123", "12345", "12a4", "１２３４"}) assertFalse(pin, InputChecks.isValid(pin));
        // Hashes must be exactly 32 bytes, the SHA-256 length; 31 bytes and null fail.
        assertTrue(HashValidator.isValid(new byte[32]));
        assertFalse(HashValidator.isValid(new byte[31]));
        assertFalse(HashValidator.isValid(null));
        // Both ends of 1 to 600000 are accepted, and the values just outside are not.
        assertTrue(InputValidator.isValidTimeout(1));
        assertTrue(InputValidator.isValidTimeout(600000));
        assertFalse(InputValidator.isValidTimeout(0));
        assertFalse(InputValidator.isValidTimeout(600001));

        String certInput = activity.getString(res.ResStrings.CERT_INPUT_ERROR);
        CertificateReader certificates = new CertificateReader(activity);
        // Passwords of 5 and 17 characters fail with the CERT_INPUT_ERROR text, while 6 characters
        // reach the card and get its wrong-password .2.
        assertEquals(certInput, cardError(() -> certificates.readCertificate("12345", isoDep)).getErrorMessage());
        assertEquals(certInput, cardError(() -> certificates.readCertificate("12345678901234567", isoDep)).getErrorMessage());
        assertEquals("M.ERR.F_JLA_JPK_01.2", cardError(() -> certificates.readCertificate("123456", isoDep)).getErrorMessage());
        // With the right password, getSignatureData holds the card's encoded certificate byte for
        // byte.
        assertArrayEquals(IdCard.certificate().getEncoded(),
                certificates.readCertificate("PASSWORD1", isoDep).getSignatureData());

        SecureChannelReader signer = new SecureChannelReader(activity);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[] {1});
        // A 20-byte hash fails with HASH_ERROR even with the right password, and a good hash with
        // a short password fails with SIGN_INPUT_ERROR.
        assertEquals(activity.getString(res.ResStrings.HASH_ERROR), cardError(() -> signer.readSecureData("PASSWORD1", isoDep, new byte[20])).getErrorMessage());
        assertEquals(activity.getString(res.ResStrings.SIGN_INPUT_ERROR), cardError(() -> signer.readSecureData("short", isoDep, digest)).getErrorMessage());
        // The reader is handed only the SHA-256 digest of {1}, yet the returned signature checks
        // as SHA256withRSA over {1} itself with the certificate's key.
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(IdCard.certificate());
        check.update(new byte[] {1});
        assertTrue(check.verify(signer.readSecureData("PASSWORD1", isoDep, digest).getHash()));
    }

    @Test
    public void eachServiceStepReportsItsError() throws Exception {
        // As in a new process, whose first call starts the reader without a timeout.
        java.lang.reflect.Field instance = NfcCardService.class.getDeclaredField("instance");
        // Clearing the private static instance makes getInstance build a new service, so state
        // left by earlier tests in the same JVM cannot leak in.
        instance.setAccessible(true);
        instance.set(null, null);
        NfcCardService service = NfcCardService.getInstance();
        // The reader callbacks and every step's callback add to this thread-safe queue; poll waits
        // up to 10 s for each item, so the asserts hold whichever thread delivers it.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        ReaderCallback reader = new ReaderCallback() {
            @Override
            public void onTagDiscovered(IsoDep tag) {
                results.add(tag);
            }

            @Override
            public void onError(String message) {
                results.add(message);
            }
        };
        // No NFC adapter on this device: the reader can't start.
        service.postStartReader(activity, reader);
        // This failure arrives through onError as a plain string, not as a CardError.
        assertEquals("M.ERR.COM.1", results.poll(10, TimeUnit.SECONDS));

        // Card steps report a CardError; a wrong PIN carries the same message and count 2 as
        // unlockCard's exception.
        service.postVerifyCard(isoDep, "9999", error -> results.add(error));
        CardError verify = (CardError) results.poll(10, TimeUnit.SECONDS);
        assertEquals("M.ERR.F_JLA_JPK_11.2", verify.getMessage());
        assertEquals(2, verify.getRetryCount());
        // The timeout variant fails with the same message, so a 1000 ms limit does not change the
        // result.
        service.postStartReaderWithTimeout(activity, 1000, reader);
        assertEquals("M.ERR.COM.1", results.poll(10, TimeUnit.SECONDS));

        // Each step reports under its own prefix: record 00, attribute 07, application data 01,
        // signed data 03, basic info 10, detail info 09.
        service.postReadRecord(isoDep, 1, (result, error) -> results.add(error));
        assertEquals("M.ERR.F_JLA_JPK_00.0", ((CardError) results.poll(10, TimeUnit.SECONDS)).getMessage());
        service.postReadAttribute(isoDep, "short", error -> results.add(error));
        assertEquals("M.ERR.F_JLA_JPK_07.0", ((CardError) results.poll(10, TimeUnit.SECONDS)).getMessage());
        service.postReadApplicationData(isoDep, "short", (result, error) -> results.add(error));
        assertEquals("M.ERR.F_JLA_JPK_01.0", ((CardError) results.poll(10, TimeUnit.SECONDS)).getMessage());
        // The password is correct here, yet a 3-byte hash makes the signed-data step fail with .5.
        service.postReadSignedData(isoDep, "PASSWORD1", new byte[3], (result, error) -> results.add(error));
        assertEquals("M.ERR.F_JLA_JPK_03.5", ((CardError) results.poll(10, TimeUnit.SECONDS)).getMessage());

        // An unreadable card makes both info reads fail with .5 even though the PIN 1234 is
        // correct.
        card.unreadable = true;
        service.readBasicInfoAsync(isoDep, "1234", (result, error) -> results.add(error));
        assertEquals("M.ERR.F_JLA_JPK_10.5", ((CardError) results.poll(10, TimeUnit.SECONDS)).getMessage());
        service.readDetailInfoAsync(isoDep, "1234", (result, error) -> results.add(error));
        assertEquals("M.ERR.F_JLA_JPK_09.5", ((CardError) results.poll(10, TimeUnit.SECONDS)).getMessage());
    }
}
