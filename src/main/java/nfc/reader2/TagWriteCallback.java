/*
 * Single-method callback handing onWrite a HashResult together with a CardError.
 */
package nfc.reader2;

import result.CardError;
import result.HashResult;

public interface TagWriteCallback {
    void onWrite(HashResult hashResult, CardError securityError);
}
