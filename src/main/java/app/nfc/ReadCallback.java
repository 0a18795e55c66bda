package app.nfc;

import model.CardError;
import model.MyNumberResult;

/**
 * Delivers a MyNumberResult and a CardError in one call.
 */
public interface ReadCallback {
    void onRead(MyNumberResult paramMyNumberResult, CardError paramCardError);
}
