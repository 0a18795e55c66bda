/*
 * Has a card sign a hash. After checking the hash, a 6 to 16 character password and the tag, it
 * connects, selects the application and verifies the password. It then sends the hash behind a
 * fixed five-byte header and returns the card's response data as a HashResult. A failed select
 * becomes a select error, and a failed signing exchange becomes a sign error that keeps the
 * original code and detail.
 */
package nfc.reader2;

import android.content.Context;
import android.nfc.tech.IsoDep;

import app.nfc.card.ApduResponse;
import app.nfc.card.CommandApdu;
import app.nfc.card.NfcCardBase;
import config.NfcTimeouts;
import errors.ApduException;
import errors.CardException;
import res.ResStrings;
import result.HashResult;
import util.HashValidator;

public class SecureChannelReader extends NfcCardBase {

    private static final CommandApdu selectCommand = new CommandApdu(false, "1KAI3EALG4", "KB057NM3KC", "3BABNKCM9K", "6H9NF8GNL4", "3D34KNA0C2", "D3D91KD0D0", "37J83JCHK4", "1KAI3EALG4", "H6K7D064G0", "E64GEFN9KE", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "E64GEFN9KE");
    private static final CommandApdu verifyCommand = new CommandApdu(false, "1KAI3EALG4", "EK8GJF33DC", "1KAI3EALG4", "4J6J4A5E4I");
    private static final byte[] signHeader = new byte[] {(byte) 0x80, 0x2a, 0x00, (byte) 0x9a, 0x33};

    public SecureChannelReader(Context context) {
        this.context = context;
    }

    public HashResult readSecureData(String password, IsoDep tag, byte[] hash) throws CardException {
        if (context == null)
            throw new CardException("M.ERR.COM.5", -1, null);
        if (!HashValidator.isValid(hash))
            throw new CardException(context.getString(ResStrings.HASH_ERROR), -1, null);
        if (password == null || password.isEmpty() || password.length() < 6 || password.length() > 16)
            throw new CardException(context.getString(ResStrings.SIGN_INPUT_ERROR), -1, null);
        if (tag == null)
            throw new CardException(context.getString(ResStrings.CONNECTION_ERROR), -1, null);
        setIsoDep(tag);
        getIsoDep().setTimeout(NfcTimeouts.CORD_COMMAND_TIMEOUT_MILLS.getValue());
        connectIfNeeded();
        try {
            transceiveCommand(selectCommand, null);
        } catch (ApduException e) {
            throw new CardException(context.getString(ResStrings.SELECT_ERROR), -1, null);
        }
        // The verify runs outside both try blocks, so its exceptions reach the caller unchanged.
        sendStringCommand(password, verifyCommand, 3);
        try {
            ApduResponse signResponse = transceiveRaw(buildSignedData(signHeader, hash, 3), 3);
            return new HashResult(signResponse.getData());
        } catch (CardException e) {
            throw new CardException(context.getString(ResStrings.SIGN_ERROR), e.getCode(), e.getDetail());
        }
    }
}
