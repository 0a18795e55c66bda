/*
 * readCard always runs the same steps: it checks the record, attaches the tag, sets its time-out
 * and connects. It then selects the matching application and sends the verify command with no
 * data. Only a failed verify gives a count. Every other outcome, including 90 00, is thrown as a
 * CardException built by NfcCardBase.
 */
package app.nfc.card;

import android.content.Context;
import android.nfc.tech.IsoDep;

import app.nfc.CardReader;
import config.NfcTimeouts;
import errors.ApduException;
import errors.CardException;
import nfc.reader2.CertificateReader;
import p6.CardResult;
import res.ResStrings;
import util.HexCodec;

/**
 * Reads the tries left on a secret: record 0 is the signature password, 2 the input-support PIN.
 * It selects the application and sends its verify command with no data, which the card answers
 * with 63Cx (x tries left) or 6984 (blocked).
 */
public class RecordReader extends NfcCardBase {

    public RecordReader(Context context) {
        this.context = context;
    }

    public CardResult readCard(IsoDep isoDep, int record) throws CardException {
        // The record is checked before the tag, so a bad record with no tag is reported as invalid
        // input.
        if (record != 0 && record != 2)
            throw new CardException(context.getString(ResStrings.ERROR_INVALID_INPUT), -1, null);
        // The steps of the same secrets: 7 the signature password, 11 the PIN.
        int code = record == 0 ? 7 : 11;
        if (isoDep == null)
            throw new CardException(context.getString(ResStrings.ERROR_NO_CARD), -1, null);
        setIsoDep(isoDep);
        // The time-out is set before connect and holds for every transceive on this tag that
        // follows.
        getIsoDep().setTimeout(NfcTimeouts.CORD_COMMAND_TIMEOUT_MILLS.getValue());
        connectIfNeeded();
        CommandApdu verify;
        if (record == 0) {
            // A failed select is thrown through transceiveRaw with this record's code, and verify
            // is never tried.
            transceiveRaw(HexCodec.fromHexStrings(CertificateReader.selectCommands), code);
            verify = CertificateReader.verifyCommand;
        } else {
            transceiveRaw(CardReader.selectCommand.toBytes(), code);
            verify = CardReader.verifyPinCommand;
        }
        try {
            transceiveCommand(verify, null);
        } catch (ApduException e) {
            ApduResponse response = e.getResponse();
            // A missing reply becomes 0, which matches neither check below and ends as kind 1.
            int sw = response == null ? 0 : response.getStatusWord();
            // A blocked secret is returned as 0 tries rather than thrown, unlike statusError.
            if (sw == 0x6984) return new CardResult(0);
            // For example, 63C3 gives CardResult(3).
            if ((sw & 0xFFF0) == 0x63C0) return new CardResult(sw & 0xF);
            // Any other status gives kind 4 with the hex status as detail; for the PIN, 6A82 gives
            // M.ERR.F_JLA_JPK_11.4 with detail 6A82.
            throw new CardException(getErrorMessage(response == null ? 1 : 4, code), -1,
                    response == null ? null : response.getCause());
        }
        // 90 00 gives no count.
        throw new CardException(getErrorMessage(4, code), -1, null);
    }
}
