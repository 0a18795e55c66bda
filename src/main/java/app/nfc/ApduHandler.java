/*
 * Callback that receives a basic info result together with a card error.
 */
package app.nfc;

import p6.BasicInfoResult;
import result.CardError;

public interface ApduHandler {
    void onResponse(BasicInfoResult result, CardError error);
}
