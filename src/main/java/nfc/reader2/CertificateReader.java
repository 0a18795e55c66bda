/*
 * Reads a certificate from a card after a password check. It connects to the tag, then sends a
 * select, a verify carrying the password, a certificate command and a key command. It reads a
 * length from the key response and fetches that many bytes plus four in blocks through
 * buildBuffer. The result carries the raw bytes with the certificate's serial number and expiry
 * date.
 */
package nfc.reader2;

import android.content.Context;
import android.nfc.tech.IsoDep;

import java.util.Arrays;

import javax.security.cert.X509Certificate;

import app.nfc.card.ApduResponse;
import app.nfc.card.CommandApdu;
import config.NfcTimeouts;
import errors.CardException;
import res.ResStrings;
import result.SignatureDataResult;
import result.SignedData;
import util.HexCodec;

public class CertificateReader extends ApduCodec {

    public static final String[] selectCommands = {"1KAI3EALG4", "KB057NM3KC", "3BABNKCM9K", "6H9NF8GNL4", "5LM2H5FNC8", "3D34KNA0C2", "D3D91KD0D0", "37J83JCHK4", "1KAI3EALG4", "H6K7D064G0", "E64GEFN9KE", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "E64GEFN9KE"};
    public static final CommandApdu verifyCommand = new CommandApdu(false, "1KAI3EALG4", "EK8GJF33DC", "1KAI3EALG4", "4J6J4A5E4I");
    private static final String[] certCommands = {"1KAI3EALG4", "KB057NM3KC", "2FMF1HBM10", "6H9NF8GNL4", "2FMF1HBM10", "1KAI3EALG4", "E64GEFN9KE"};
    private static final String[] keyCommands = {"1KAI3EALG4", "17NAJI461C", "1KAI3EALG4", "1KAI3EALG4", "3BABNKCM9K"};

    public CertificateReader(Context context) {
        this.context = context;
    }

    public SignatureDataResult readCertificate(String password, IsoDep tag) throws CardException {
        if (context == null)
            throw new CardException("M.ERR.COM.5", -1, null);
        // Only passwords of 6 to 16 characters go on; anything else fails before the tag is
        // touched.
        if (password == null || password.isEmpty() || password.length() < 6 || password.length() > 16)
            throw new CardException(context.getString(ResStrings.CERT_INPUT_ERROR), -1, null);
        try {
            setIsoDep(tag);
            getIsoDep().setTimeout(NfcTimeouts.CORD_COMMAND_TIMEOUT_MILLS.getValue());
            connectIfNeeded();
        } catch (Exception e) {
            throw new CardException(context.getString(ResStrings.CONNECTION_ERROR), -1, null);
        }
        byte[] applicationCommand = HexCodec.fromHexStrings(selectCommands);
        // These four exchanges run in order and outside both try blocks, so any exception they
        // throw reaches the caller unchanged instead of becoming the read error.
        transceiveRaw(applicationCommand, 1);
        sendStringCommand(password, verifyCommand, 1);
        byte[] certificateCommand = HexCodec.fromHexStrings(certCommands);
        transceiveRaw(certificateCommand, 1);
        byte[] keyCommand = HexCodec.fromHexStrings(keyCommands);
        ApduResponse keyCommandResponse = transceiveRaw(keyCommand, 1);
        // The first two bytes of the key response are skipped and the rest is the hex length; a
        // response shorter than two bytes makes copyOfRange throw IllegalArgumentException.
        byte[] keyCommandData = Arrays.copyOfRange(keyCommandResponse.getData(), 2, keyCommandResponse.getData().length);

        try {
            String hexValue = toHexString(keyCommandData);
            if (hexValue == null) {
                throw new CardException("M.ERR.F_JLA_JPK_01.5", -1, null);
            }
            // With remaining bytes 03 00, hexValue is "0300", so capacity is 768 + 4 = 772 bytes.
            int capacity = Integer.parseInt(hexValue, 16) + 4;
            SignedData signedData = new SignedData(buildBuffer(hexValue, capacity, 1), capacity);
            X509Certificate signedCertificate = parseCertificate(signedData.getPayload());
            return new SignatureDataResult(signedData.getPayload(), signedCertificate.getSerialNumber(), signedCertificate.getNotAfter());
        } catch (Exception e) {
            // Every failure in this block ends in the same code, including an empty length field,
            // which fails parseInt, and a certificate parseCertificate could not decode, which
            // returns null and fails at getSerialNumber.
            throw new CardException("M.ERR.F_JLA_JPK_01.5", -1, null);
        }
    }
}
