/*
 * Single-method callback handing onRead a SignatureDataResult together with a CardError.
 */
package nfc.reader2;

import result.CardError;
import result.SignatureDataResult;

public interface TagReadCallback {
    void onRead(SignatureDataResult signatureDataResult, CardError securityError);
}
