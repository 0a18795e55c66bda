/*
 * Sends a string to a card as the payload of a verify command after selecting the application, and
 * turns the card's refusal into a CardException. The string must be 6 to 16 characters and is sent
 * as UTF-8 bytes. Once both commands pass, the method returns null.
 */
package nfc.reader2;

import android.content.Context;
import android.nfc.tech.IsoDep;

import java.io.UnsupportedEncodingException;

import app.nfc.card.CommandApdu;
import config.NfcTimeouts;
import errors.ApduException;
import errors.CardException;
import res.ResStrings;
import result.CardError;
import util.HexCodec;

public class DataWriter extends ApduCodec {

    private static final String[] selectCommands = {"1KAI3EALG4", "KB057NM3KC", "3BABNKCM9K", "6H9NF8GNL4", "5LM2H5FNC8", "3D34KNA0C2", "D3D91KD0D0", "37J83JCHK4", "1KAI3EALG4", "H6K7D064G0", "E64GEFN9KE", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "E64GEFN9KE"};
    private static final CommandApdu verifyCommand = new CommandApdu(false, "1KAI3EALG4", "EK8GJF33DC", "1KAI3EALG4", "4J6J4A5E4I");

    public DataWriter(Context context) {
        this.context = context;
    }

    public CardError writeData(String data, IsoDep tag) throws CardException {
        if (context == null)
            throw new CardException("M.ERR.COM.5", -1, null);
        if (data == null || data.isEmpty() || data.length() < 6 || data.length() > 16)
            throw new CardException(context.getString(ResStrings.INPUT_ERROR), -1, null);
        if (tag == null)
            throw new CardException(context.getString(ResStrings.CONNECTION_ERROR), -1, null);
        setIsoDep(tag);
        getIsoDep().setTimeout(NfcTimeouts.CORD_COMMAND_TIMEOUT_MILLS.getValue());
        // Setup and connection sit outside the try, so their exceptions are not mapped to any of
        // the errors below.
        connectIfNeeded();
        try {
            byte[] selectCommand = HexCodec.fromHexStrings(selectCommands);
            transceiveRaw(selectCommand, 7);
            byte[] verifyCommandPayload = data.getBytes("UTF-8");
            // A rejected verify arrives as ApduException, and the status word of its response
            // picks the message below.
            transceiveCommand(verifyCommand, verifyCommandPayload);
        } catch (UnsupportedEncodingException e) {
            // The 7 given here matches the value passed to transceiveRaw for the select.
            throw new CardException(getErrorMessage(1, 7), -1, null);
        } catch (ApduException e) {
            if (e.getResponse() == null)
                throw new CardException(context.getString(ResStrings.VERIFY_ERROR), -1, null);
            int sw = e.getResponse().getStatusWord();

            // 0x6984 is reported as blocked; the next branch masks with 0xFFF0, so 0x63C0 to
            // 0x63CF all match, and 0x63C2 gives code 2.
            if (sw == 0x6984) {
                throw new CardException(context.getString(ResStrings.VERIFY_BLOCKED_ERROR), -1, null);
            } else if ((sw & 0xFFF0) == 0x63c0) {
                // the low nibble of the status word is passed on as the code
                throw new CardException(context.getString(ResStrings.VERIFY_RETRY_ERROR), sw & 0x000f, null);
            } else {
                // Any other status keeps the response's cause as the detail.
                throw new CardException(context.getString(ResStrings.VERIFY_ERROR), -1, e.getResponse().getCause());
            }
        }
        return null;
    }
}
