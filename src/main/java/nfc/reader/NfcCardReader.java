/*
 * Singleton that starts Android reader mode for an activity and relays each discovered IsoDep tag
 * or error message to the most recently given ReaderCallback. startWithTimeout can also arm a
 * one-shot timeout on its own HandlerThread. A tag, an error or a new start stops that thread
 * first, so a late timeout is discarded. Error messages come from the stored application context,
 * or from fixed codes when none is stored yet.
 */
package nfc.reader;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.HandlerThread;

import res.ResStrings;
import o6.ReaderModeController;
import o6.TagListener;
import errors.CardException;
import v6.InputValidator;

public class NfcCardReader implements TagListener {

    /**
     * Set only by startWithTimeout, so errors from plain start calls use the fixed codes until a
     * timed start has run.
     */
    private Context context;
    private HandlerThread thread;
    private Handler handler;
    private ReaderCallback callback;
    private static volatile NfcCardReader instance;

    private NfcCardReader() {}

    /**
     * The timeout is in milliseconds, as Handler.postDelayed takes it, so 5000 runs onTimeout
     * about five seconds later on the new thread unless stopThread quits it first. An invalid
     * value throws before any thread is created.
     */
    private synchronized void scheduleTimeout(int timeout) throws CardException{

        if(!InputValidator.isValidTimeout(timeout)) throw new CardException("M.ERR.COM.1", -1, null);

        Runnable task = () -> this.onTimeout();

        thread = new HandlerThread(NfcCardReader.class.getName());
        thread.start();
        handler = new Handler(thread.getLooper());

        handler.postDelayed(task, timeout);
    }

    public static NfcCardReader getInstance(){
        if (instance == null) {
            synchronized (NfcCardReader.class) {
                if (instance == null) {
                    instance = new NfcCardReader();
                }
            }
        }
        return instance;
    }

    private void onTimeout(){
        String message = (context == null) ? "M.ERR.COM.3" : context.getString(ResStrings.timeoutError);
        onError(message);
    }

    /**
     * quitSafely still delivers messages that are already due but discards the pending delayed
     * timeout, which cancels it. Calling this again does nothing because the fields are cleared.
     */
    private synchronized void stopThread(){
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    @Override
    public void onTagDiscovered(IsoDep isoDep) {
        // Stopping first keeps the timeout from reporting an error after a tag has already
        // arrived.
        stopThread();
        if (callback != null) callback.onTagDiscovered(isoDep);
    }

    @Override
    public void onError(String message) {
        stopThread();
        if (callback != null) callback.onError(message);
    }

    /**
     * Drops any timeout pending from an earlier timed start and starts reader mode with no
     * timeout. Startup failures of the two listed kinds become onError calls.
     */
    public void start(Activity activity, ReaderCallback callback){
        this.callback = callback;
        try{
            stopThread();
            ReaderModeController reader = new ReaderModeController(this);
            reader.start(activity);
        }catch (IllegalStateException | ClassCastException e) {
            String message = (context == null) ? "M.ERR.COM.1" : context.getString(ResStrings.readerError);
            onError(message);
        }
    }

    public void startWithTimeout(int timeout, Activity activity, ReaderCallback callback){
        this.callback = callback;

        try{
            // Zero or negative means no timeout. The timeout is armed before the reader starts, so
            // a failed start reaches onError, which stops it. A timeout left over from an earlier
            // start is dropped first.
            stopThread();
            if(timeout > 0) scheduleTimeout(timeout);
            // Only the first activity's application context is kept; later calls do not replace it.
            if(context == null) context = activity.getApplicationContext();
            ReaderModeController reader = new ReaderModeController(this);
            int flags = NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
            reader.startReaderMode(activity, flags);

        } catch (CardException e){
            onError(e.getErrorMessage());
        }catch (IllegalStateException | ClassCastException e) {
            String message = (context == null) ? "M.ERR.COM.1" : context.getString(ResStrings.readerError);
            onError(message);
        }
    }
}
