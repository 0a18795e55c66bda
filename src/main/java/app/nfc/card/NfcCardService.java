/*
 * Runs card operations on one background HandlerThread owned by a lazily created singleton.
 * Callers first post a reader start, which also stores the activity's application context. Each
 * later post queues a task that builds a reader from that context, works with the IsoDep tag and
 * hands either a result or a CardError to the supplied callback. All tasks share one looper, so
 * they run one at a time in posting order, and callbacks fire on that background thread, not the
 * caller's. After a failure, the handler is replaced with a fresh one on the same looper.
 */
package app.nfc.card;

import android.app.Activity;
import android.content.Context;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

import res.ResStrings;
import p6.BasicInfoResult;
import result.CardError;
import p6.CardResult;
import p6.MyNumberResult;
import result.HashResult;
import result.SignatureDataResult;

import exceptions.CardDataException;
import errors.CardException;

import nfc.reader.NfcCardReader;
import nfc.reader.ReaderCallback;

import app.nfc.ApduHandler;
import app.nfc.CardReader;
import app.nfc.CardResponse;
import app.nfc.ReadCallback;

import nfc.reader2.CertificateReader;
import nfc.reader2.DataWriter;
import nfc.reader2.SecureChannelReader;
import nfc.reader2.TagErrorCallback;
import nfc.reader2.TagReadCallback;
import nfc.reader2.TagWriteCallback;

public class NfcCardService {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference
     * before the constructor has finished.
     */
    private static volatile NfcCardService instance;

    /**
     * Started once in the constructor and never quit by this class, so its looper stays available
     * to every later post.
     */
    private HandlerThread thread = new HandlerThread("jp.co.nttdata.mnb.card.access.usecase.mnb.MnbCardReader");

    /**
     * Written by the constructor and by resetHandler, and read by every post method. Each Handler
     * here uses the same thread's looper, so replacing it only changes which Handler new tasks go
     * through.
     */
    private Handler handler;

    /**
     * The application context of the activity that last started the reader. Every reader built
     * below and every localized error message depends on it.
     */
    private Context context;
    /**
     * The thread must be started before getLooper is called, because getLooper returns null for a
     * thread that is not running.
     */
    private NfcCardService(){

        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Called after a failed operation. The new Handler is bound to the same looper, so tasks
     * already queued are not dropped and still run after the failing one.
     */
    private void resetHandler(){

        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Runs on the worker thread once posted. The reader singleton keeps the callback and reports
     * tag discovery or errors through it.
     */
    private static void startReaderWithTimeout(int timeout, Activity activity, ReaderCallback callback){

        NfcCardReader.getInstance().startWithTimeout(timeout, activity, callback);
    }

    private static void startReader(Activity activity, ReaderCallback callback){

        NfcCardReader.getInstance().start(activity, callback);
    }


    /**
     * The task runs only after every task posted before it on this looper has finished.
     */
    private void postReadBasicInfo(IsoDep isoDep, String pin, boolean isGetSignedData, ApduHandler apduHandler){

        Runnable runnable = () -> this.readBasicInfo(pin, isoDep, isGetSignedData, apduHandler);
        handler.post(runnable);
    }

    private void postReadDetailInfo(IsoDep isoDep, String pin, boolean isGetSignedData, ReadCallback callback){

        Runnable runnable = () -> this.readDetailInfo(pin, isoDep, isGetSignedData, callback);
        handler.post(runnable);
    }

    /**
     * Unlocks the card with the PIN and reports null on success. A CardException keeps its own
     * message, detail and type, and a SecurityException becomes the localized security message
     * with type -1. Only the failure paths reset the handler.
     */
    private void verifyCard(String pin, IsoDep isoDep, app.nfc.ResultCallback callback) {

        CardError error;

        try {

            // context is whatever the last postStartReader call stored, and it stays null if no
            // start was ever posted.
            CardReader cardReader = new CardReader(context);

            cardReader.unlockCard(pin, isoDep);

            callback.onResult(null);

            return;

        }  catch (CardException e) {
            error = new CardError(e.getErrorMessage(), e.getDetail(), e.getErrorType());
        } catch (SecurityException e) {
            error = new CardError(context.getString(ResStrings.securityError), null, -1);
        }

        callback.onResult(error);
        resetHandler();
    }

    /**
     * Authenticates with the PIN, passing false as the second argument where readDetailInfo passes
     * true, and copies thirteen CardResponse fields into a BasicInfoResult. Failures map as in
     * verifyCard. Encoding and card data errors also report the localized basic-info message with
     * type 4.
     */
    private void readBasicInfo(String pin, IsoDep isoDep, boolean isGetSignedData, ApduHandler apduHandler) {

        BasicInfoResult result;
        CardError error;

        try {
            CardReader cardReader = new CardReader(context);

            CardResponse response = cardReader.authenticate(pin, false, isoDep);

            result = new BasicInfoResult(
                    response.getCardInfoA(),
                    response.getHashBlock(),
                    response.getCardIdBlock(),
                    response.getTrailerBlock(),
                    response.getRawBuffer(),
                    response.getHolderBlock(),
                    response.getRawCertificate(),
                    response.getPublicKey(),
                    response.getDecryptedCert(),
                    response.getIssuerBlock(),
                    response.getKeyBlock(),
                    response.getSignatureBlock(),
                    response.getChallenge()
            );

            if (isGetSignedData) {

                result.setSignature(response.getSignature());

                RandomKeyGenerator keyGen = new RandomKeyGenerator();

                byte[] randomKey = keyGen.generateKey("SHA1PRNG", "SHA-256");

                byte[] signedData = new CardReader(context).internalAuthenticate(isoDep, randomKey, false);

                PublicKey publicKey = response.parsePublicKey(response.getChallenge(), "RSA");

                response.verifySignature(publicKey, signedData, randomKey, "NONEwithRSA");

                result.setRandomKey(randomKey);
                result.setSignedData(signedData);
                result.setPublicKey(publicKey);
            }

            apduHandler.onResponse(result,null);

            return;

        } catch (CardException e){

            // Reports straight from the exception and returns early, so the shared error tail
            // below does not report a second time.
            apduHandler.onResponse(null, new CardError(e.getErrorMessage(), e.getDetail(), e.getErrorType()));
            resetHandler();

            return;

        } catch (UnsupportedEncodingException | CardDataException e) {
            error = new CardError(context.getString(ResStrings.basicInfoError), null, 4);
        } catch (SecurityException e) {
            error = new CardError(context.getString(ResStrings.securityError), null, -1);
        }

        apduHandler.onResponse(null, error);
        resetHandler();
    }

    /**
     * Follows the same flow as readBasicInfo but authenticates with true and builds a
     * MyNumberResult from ten response fields. Encoding and card data errors use the detail-info
     * message with type 4.
     */
    private void readDetailInfo(String pin, IsoDep isoDep, boolean isGetSignedData, ReadCallback callback) {

        MyNumberResult result;
        CardError error;

        try {

            CardReader cardReader = new CardReader(context);

            CardResponse response = cardReader.authenticate(pin, true, isoDep);

            result = new MyNumberResult(
                    response.getSerialNumber(),
                    response.getHeader(),
                    response.getHolderBlock(),
                    response.getRawCertificate(),
                    response.getPublicKey(),
                    response.getDecryptedRecord(),
                    response.getExpiryBlock(),
                    response.getKeyBlock(),
                    response.getSignatureBlock(),
                    response.getChallenge()
            );

            if (isGetSignedData) {

                result.setSignature(response.getSignature());

                RandomKeyGenerator keyGen = new RandomKeyGenerator();

                byte[] randomKey = keyGen.generateKey("SHA1PRNG", "SHA-256");

                byte[] signedData = new CardReader(context).internalAuthenticate(isoDep, randomKey, true);

                PublicKey publicKey = response.parsePublicKey(response.getChallenge(), "RSA");

                response.verifySignature(publicKey, signedData, randomKey, "NONEwithRSA");

                result.setRandomKey(randomKey);
                result.setSignedData(signedData);
                result.setPublicKey(publicKey);
            }

            callback.onRead(result,null);

            return;

        }catch (CardException e){

            callback.onRead(null, new CardError(e.getErrorMessage(), e.getDetail(), e.getErrorType()));
            resetHandler();

            return;

        } catch (UnsupportedEncodingException | CardDataException e) {
            error = new CardError(context.getString(ResStrings.detailInfoError), null, 4);
        } catch (SecurityException e) {
            error = new CardError(context.getString(ResStrings.securityError), null, -1);
        }

        callback.onRead(null, error);
        resetHandler();
    }

    /**
     * Passes the caller's record number unchanged to RecordReader.readCard and reports the
     * resulting CardResult, or null with a CardError.
     */
    private void readRecord(ResultCallback callback, IsoDep isoDep, int record) {

        CardError error;

        try {

            RecordReader cardReader = new RecordReader(context);

            CardResult file = cardReader.readCard(isoDep, record);

            callback.onResult(file, null);

            return;

        } catch (CardException e) {
            error = new CardError(e.getErrorMessage(), e.getDetail(), e.getErrorType());
        } catch (SecurityException e) {
            error = new CardError(context.getString(ResStrings.securityError), null, -1);
        }

        callback.onResult(null, error);
        resetHandler();

    }

    /**
     * Reads with the PIN through CertificateReader and hands the SignatureDataResult to onRead, or
     * null with a CardError on failure.
     */
    private void readApplicationData(TagReadCallback callback, String pin, IsoDep isoDep){

        CardError error;

        try {

            CertificateReader cardReader = new CertificateReader(context);

            SignatureDataResult cert = cardReader.readCertificate(pin, isoDep);

            callback.onRead(cert, null);

            return;

        }catch (CardException e){
            error = new CardError(e.getErrorMessage(), e.getDetail(), e.getErrorType());
        }
        catch (SecurityException e) {
            error = new CardError(context.getString(ResStrings.securityError), null, -1);
        }

        callback.onRead(null, error);
        resetHandler();
    }

    /**
     * Calls DataWriter.writeData with the PIN. Every outcome, success included, is reported
     * through onError only.
     */
    private void readAttribute(TagErrorCallback callback, String pin, IsoDep isoDep){

        CardError error;

        try {

            DataWriter dataWriter = new DataWriter(context);

            // writeData returns null on success and throws on failure, so onError gets null for
            // success and the CardError for a failure.
            CardError record = dataWriter.writeData(pin, isoDep);

            callback.onError(record);

            return;

        }catch (CardException e){
            error = new CardError(e.getErrorMessage(), e.getDetail(), e.getErrorType());
        }
        catch (SecurityException e) {
            error = new CardError(context.getString(ResStrings.securityError), null, -1);
        }

        callback.onError(error);
        resetHandler();
    }

    /**
     * Sends the caller's digest and the PIN through SecureChannelReader and reports the HashResult
     * through onWrite, or null with a CardError on failure.
     */
    private void readSignedData(TagWriteCallback callback, String pin, IsoDep isoDep, byte[] digest){

        CardError error;

        try {

            SecureChannelReader secureChannelReader = new SecureChannelReader(context);

            HashResult record = secureChannelReader.readSecureData(pin, isoDep, digest);

            callback.onWrite(record, null);

            return;

        }catch (CardException e){
            error = new CardError(e.getErrorMessage(), e.getDetail(), e.getErrorType());
        }
        catch (SecurityException e) {
            error = new CardError(context.getString(ResStrings.securityError), null, -1);
        }

        callback.onWrite(null, error);
        resetHandler();
    }

    /**
     * The unsynchronized check skips the lock once the instance exists. The second check inside
     * the lock stops two racing first callers from each building an instance, which would start
     * two threads.
     */
    public static NfcCardService getInstance(){
        if (instance == null) {
            synchronized (NfcCardService.class) {
                if (instance == null) {
                    instance = new NfcCardService();
                }
            }
        }
        return instance;
    }

    /**
     * Queued like every other operation, so it waits for any earlier read posted on the same
     * thread.
     */
    public void postReadSignedData(IsoDep isoDep, String pin, byte[] digest, TagWriteCallback callback){

        Runnable runnable = () -> this.readSignedData(callback, pin, isoDep, digest);
        handler.post(runnable);
    }

    /**
     * Starts the reader with no timeout. Both start methods here replace the stored context on
     * every call, while NfcCardReader keeps only the first context it receives.
     */
    public void postStartReader(Activity activity, ReaderCallback callback) {

        this.context = activity.getApplicationContext();
        Runnable runnable = () -> startReader(activity, callback);
        handler.post(runnable);
    }

    public void postStartReaderWithTimeout(Activity activity, int timeout, ReaderCallback callback) {

        // Set before posting, so the queued start and any later tasks use this activity's
        // application context.
        this.context = activity.getApplicationContext();
        Runnable runnable = () -> startReaderWithTimeout(timeout, activity, callback);
        handler.post(runnable);
    }

    /**
     * The callback type here is app.nfc.ResultCallback, not the ResultCallback of this package
     * that postReadRecord takes.
     */
    public void postVerifyCard(IsoDep isoDep, String pin, app.nfc.ResultCallback callback){

        Runnable runnable = () -> this.verifyCard(pin, isoDep, callback);
        handler.post(runnable);
    }

    public void postReadAttribute(IsoDep isoDep, String pin, TagErrorCallback callback){

        Runnable runnable = () -> this.readAttribute(callback, pin, isoDep);
        handler.post(runnable);
    }

    public void postReadRecord(IsoDep isoDep, int record, ResultCallback callback) {

        Runnable runnable = () -> this.readRecord(callback, isoDep, record);
        handler.post(runnable);
    }

    /**
     * Passes false, so the result carries no random key, signed data or re-parsed public key.
     */
    public void readBasicInfoAsync(IsoDep isoDep, String pin, ApduHandler apduHandler){

        postReadBasicInfo(isoDep, pin, false, apduHandler);
    }

    /**
     * Also passes false, so the MyNumberResult carries no signed-data fields.
     */
    public void readDetailInfoAsync(IsoDep isoDep, String pin, ReadCallback callback){

        postReadDetailInfo(isoDep, pin, false, callback);
    }

    public void postReadApplicationData(IsoDep isoDep, String pin, TagReadCallback callback){

        Runnable runnable = () -> this.readApplicationData(callback, pin, isoDep);
        handler.post(runnable);
    }
}
