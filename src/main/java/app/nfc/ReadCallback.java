/*
 * Callback that receives a read result together with a card error.
 */
package app.nfc;

import p6.MyNumberResult;
import result.CardError;

public interface ReadCallback {
    void onRead(MyNumberResult result, CardError error);
}
