/*
 * A checked exception with no message; callers read getResponse to choose a CardException kind, as
 * statusError and RecordReader do.
 */
package errors;

import app.nfc.card.ApduResponse;

/** A command that failed: the card's reply, or null when there was no exchange. */
public class ApduException extends Exception {
    private final ApduResponse response;

    public ApduException(ApduResponse response) {
        this.response = response;
    }

    public ApduResponse getResponse() {
        return response;
    }
}
