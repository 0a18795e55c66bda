/*
 * Single-method callback that receives a CardError through onError.
 */
package nfc.reader2;

import result.CardError;

public interface TagErrorCallback {
    void onError(CardError securityError);
}
