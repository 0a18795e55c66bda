/*
 * Receives either a discovered IsoDep tag or an error message.
 */
package nfc.reader;

import android.nfc.tech.IsoDep;

public interface ReaderCallback {

    void onTagDiscovered(IsoDep isoDep);
    void onError(String message);
}
