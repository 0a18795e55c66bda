/*
 * Receives each tag that ReaderModeController finds, as IsoDep, and error messages as text.
 */
package o6;

import android.nfc.tech.IsoDep;

public interface TagListener {

    void onTagDiscovered(IsoDep isoDep);

    void onError(String message);
}
