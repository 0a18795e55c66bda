/*
 * Holds one IsoDep for subclasses and gives them ways to connect, send commands and turn failures
 * into CardException. Every send goes through exchange, which wraps the reply in ApduResponse and
 * throws ApduException unless the status is 90 00. statusError and getErrorMessage then turn that
 * into a message of the form M.ERR.F_JLA_JPK_code.kind. setIsoDep must run before any other call,
 * and the subclass must set context, because connection errors read their text from it.
 */
package app.nfc.card;

import android.content.Context;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import errors.ApduException;
import errors.CardException;
import res.ResStrings;

/** The exchange with the card that the readers share. */
public abstract class NfcCardBase {

    /** The DER prefix of a PKCS #1 DigestInfo for SHA-256 (RFC 8017, 9.2, note 1). */
    private static final byte[] SHA256_DIGEST_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60,
            (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    /**
     * Set by subclass constructors; here it is read only to get the connection error text.
     */
    protected Context context;

    /**
     * Null until setIsoDep is called, and every method that talks to the card dereferences it.
     */
    private IsoDep isoDep;

    protected void setIsoDep(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    protected IsoDep getIsoDep() {
        return isoDep;
    }

    protected void connectIfNeeded() throws CardException {
        // Returning early keeps a second call from reconnecting a tag that is already open.
        if (isoDep.isConnected()) return;
        try {
            isoDep.connect();
        } catch (IOException e) {
            // A failed connect always carries code -1 and no detail.
            throw new CardException(context.getString(ResStrings.CONNECTION_ERROR), -1, null);
        }
    }

    /**
     * Sends the command, with data in place of its own when data is not null. Throws with no
     * response when the exchange fails, and with the response when its status is not 90 00.
     */
    protected ApduResponse transceiveCommand(CommandApdu command, byte[] data) throws ApduException {
        CommandApdu apdu = command.clone();
        if (data != null) apdu.setData(data);
        return exchange(apdu.toBytes());
    }

    /** Sends a whole command; a failure is thrown with getErrorMessage for the code. */
    protected ApduResponse transceiveRaw(byte[] apdu, int code) throws CardException {
        try {
            return exchange(apdu);
        } catch (ApduException e) {
            // statusError picks the kind from the reply, or kind 1 when there was none.
            throw statusError(e, code);
        }
    }

    /** Sends the text as the UTF-8 data of the command, such as a secret to verify. */
    protected void sendStringCommand(String text, CommandApdu command, int code) throws CardException {
        try {
            transceiveCommand(command, text.getBytes(StandardCharsets.UTF_8));
        } catch (ApduException e) {
            throw statusError(e, code);
        }
    }

    /**
     * The message of a failed step: kind 1 no exchange, 2 wrong secret, 3 blocked, 4 another
     * status, 5 bad data; code names the step.
     */
    protected String getErrorMessage(int kind, int code) {
        // For example, kind 2 with code 7 gives M.ERR.F_JLA_JPK_07.2; %02d pads codes below 10 to
        // two digits.
        return String.format(Locale.ROOT, "M.ERR.F_JLA_JPK_%02d.%d", code, kind);
    }

    /**
     * The signing command: the header, whose last byte is the length of what follows, then the
     * SHA-256 DigestInfo around the hash, then Le 00.
     */
    protected byte[] buildSignedData(byte[] header, byte[] hash, int code) throws CardException {
        // The prefix is 19 bytes, so a 32-byte SHA-256 hash gives 51 (0x33), the value the
        // header's last byte must hold.
        int length = SHA256_DIGEST_INFO.length + hash.length;
        // The last header byte is read as unsigned. A mismatch is thrown as kind 5 before anything
        // is sent.
        if ((header[header.length - 1] & 0xFF) != length)
            throw new CardException(getErrorMessage(5, code), -1, null);
        // One extra byte is reserved at the end; new arrays start zeroed, so that byte is the
        // trailing Le 00 with no explicit write.
        byte[] command = new byte[header.length + length + 1];
        System.arraycopy(header, 0, command, 0, header.length);
        System.arraycopy(SHA256_DIGEST_INFO, 0, command, header.length, SHA256_DIGEST_INFO.length);
        System.arraycopy(hash, 0, command, header.length + SHA256_DIGEST_INFO.length, hash.length);
        return command;
    }

    private ApduResponse exchange(byte[] apdu) throws ApduException {
        ApduResponse response;
        try {
            // An IOException from transceive, such as a lost tag or the time-out, becomes an
            // ApduException with no response.
            response = new ApduResponse(isoDep.transceive(apdu));
        } catch (IOException e) {
            throw new ApduException(null);
        }
        // Any status other than 90 00 is thrown together with the parsed reply.
        if (response.getStatusWord() != 0x9000) throw new ApduException(response);
        return response;
    }

    /** 63Cx: wrong secret with x tries left; 6984: blocked; any other: its status as detail. */
    private CardException statusError(ApduException e, int code) {
        ApduResponse response = e.getResponse();
        // No response means the exchange itself failed, which is kind 1.
        if (response == null) return new CardException(getErrorMessage(1, code), -1, null);
        int sw = response.getStatusWord();
        if (sw == 0x6984) return new CardException(getErrorMessage(3, code), -1, null);
        // The mask drops the low nibble, so 0x63C2 matches and gives 2 tries as the code.
        if ((sw & 0xFFF0) == 0x63C0) return new CardException(getErrorMessage(2, code), sw & 0xF, null);
        // The detail is the status as four hex digits, for example 6A82.
        return new CardException(getErrorMessage(4, code), -1, response.getCause());
    }
}
