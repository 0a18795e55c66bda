/*
 * Receives a read outcome: a CardResult on success, otherwise a CardError.
 */
package app.nfc.card;

import result.CardError;
import p6.CardResult;

public interface ResultCallback {
    void onResult(CardResult cardResult, CardError error);
}
