/*
 * start turns on reader mode on the activity's default adapter for NFC-A and NFC-B tags, skipping
 * the NDEF check, with this object as the callback. Android then calls onTagDiscovered on a binder
 * thread, not the main thread, and each tag is passed on to the listener as IsoDep.
 */
package o6;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

/**
 * Puts the activity's NFC adapter in reader mode and hands the listener each tag as IsoDep. No
 * adapter, or one that refuses, is thrown as IllegalStateException.
 */
public class ReaderModeController implements NfcAdapter.ReaderCallback {

    /**
     * Skipping the NDEF check means no NDEF read is made before the tag reaches the callback.
     */
    private static final int DEFAULT_FLAGS = NfcAdapter.FLAG_READER_NFC_A
            | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private final TagListener listener;

    public ReaderModeController(TagListener listener) {
        this.listener = listener;
    }

    public void start(Activity activity) {
        startReaderMode(activity, DEFAULT_FLAGS);
    }

    public void startReaderMode(Activity activity, int flags) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) throw new IllegalStateException("no NFC adapter");
        try {
            // Null extras leave the adapter's default presence-check settings.
            adapter.enableReaderMode(activity, this, flags, null);
        } catch (UnsupportedOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // IsoDep.get returns null for a tag without IsoDep, so the listener can receive null,
        // which RecordReader reports as no card.
        listener.onTagDiscovered(IsoDep.get(tag));
    }
}
