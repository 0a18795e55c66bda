/*
 * Drives one card read as a chain of asynchronous NFC steps that starts when a tag is discovered
 * and ends by writing a numeric code into state, which the activity polls. Each step either skips
 * itself when its requires flag is off, or posts a request to NfcCardService whose callback stores
 * the result and calls the next step. The order is signature retry check, input-support retry
 * check, input-support verify, individual number, basic info, signature password verify,
 * certificate read, and finally hashing and signing. A failure stops the chain by setting state to
 * 1 for a password problem or 5 otherwise, and each finished step advances progress toward
 * progressTotal. The activity sets the passwords, flags and applicationData first and then calls
 * reset, which derives progressTotal from them.
 */
package jp.co.lanritra.iammobile;

import android.nfc.tech.IsoDep;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.nfc.card.NfcCardService;

import p6.BasicInfoResult;
import result.CardError;
import p6.CardResult;
import result.HashResult;
import p6.MyNumberResult;
import result.SignatureDataResult;

import app.nfc.ApduHandler;
import app.nfc.ReadCallback;
import app.nfc.ResultCallback;

import nfc.reader.ReaderCallback;

import nfc.reader2.TagErrorCallback;
import nfc.reader2.TagReadCallback;
import nfc.reader2.TagWriteCallback;

class CardSession implements ReaderCallback {

    enum PasswordKind {
        InputSupport,
        Signature
    }

    /**
     * Passwords sent to the card, one for the input-support steps and one for the signature steps;
     * the activity sets them before each read.
     */
    String inputSupportPassword = "";
    String signaturePassword = "";
    Boolean requiresPersonalInfo = false;
    Boolean requiresMyNumber = false;
    Boolean requiresSignature = false;
    /**
     * Text to be hashed and signed. In multi mode it must be a JSON array of objects that each
     * have a data field; otherwise the whole string is hashed once.
     */
    String applicationData = "";
    Boolean multiMode = false;

    /**
     * These initializers read static fields declared further down. Static fields are set when the
     * class is initialized, before any instance exists, so the counters start at 3 and 5.
     */
    int inputSupportRetries = defaultInputSupportRetries;
    int signRetries = defaultSignRetries;
    // 0:読み取り中 1:パスワードエラー 2:読み取り終了 3:完了 4:読み取り失敗(M.ERR.COM.3) 5:エラー
    int state = 0;
    private static int defaultSignRetries = 5;
    private static int defaultInputSupportRetries = 3;

    String individualNumber = "";

    MainActivity activity = null;

    /**
     * コンストラクタ
     *
     * @param activity アクティビティ
     */
    CardSession(MainActivity activity) {
        this.activity = activity;
    }

    // 以下は読み取り後に取得
    String address = "";            // 個人住所
    String birthday = "";           // 個人生年月日
    String name = "";               // 個人氏名

    String gender = "";             // 個人性別

    String signedPersonalInformation = "";  // 署名付き基本４情報
    String signatureData = "";            // 署名用電子証明書
    String digest = "";                     // ハッシュ値
    String signatureForSign = "";           // 署名用電子証明書で署名

    /**
     * Filled only in multi mode, with one slot per applicationData entry: digests holds each
     * entry's SHA-256 and signatureDigests the card's result for it, both Base64 without line
     * breaks. completedSignatureDigests counts successful card callbacks so the last one can set
     * state to 3.
     */
    String[] signatureDigests;
    String[] digests;
    int completedSignatureDigests = 0;

    @Override
    public void onTagDiscovered(IsoDep isoDep) {
        Log.d("IAM", "--- カード読み込み成功 ---");

        // Only a session in state 0 starts the chain, so a tag found again after a result, an
        // error or doEndCardAccess does nothing until reset sets state back to 0.
        if (state != 0) {
            return;
        }

        // 以下取得処理
        checkSignatureRetries(isoDep); // 1 署名用パスワード残り回数確認
    }

    @Override
    public void onError(String errorCode) {
        Log.d("IAM", "--- カード読み込み失敗 ---");
        // The code M.ERR.COM.3 gets its own state 4 so the caller can tell it apart; any other
        // code, including null, becomes the generic error 5.
        if (errorCode != null && errorCode.equals("M.ERR.COM.3")) {
            state = 4;
        } else {
            state = 5;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * 読み取り結果と残り回数を初期化する
     */
    public void reset() {
        // 残り回数を初期化
        inputSupportRetries = defaultInputSupportRetries;
        signRetries = defaultSignRetries;
        state = 0;
        individualNumber = "";
        address = "";
        birthday = "";
        name = "";
        gender = "";
        signedPersonalInformation = "";
        signatureData = "";
        digest = "";
        signatureForSign = "";
        signatureDigests = null;
        digests = null;
        completedSignatureDigests = 0;
        progress = 0;
        progressTotal = computeProgressTotal();
    }

    /**
     * True when either counter, stored by the retry checks or by handlePasswordError, has reached
     * zero. After reset both hold their defaults, so this is false.
     */
    public boolean isAnyPasswordLocked() {
        return inputSupportRetries == 0 || signRetries == 0;
    }

    private void checkSignatureRetries(IsoDep isoDep) {
        if (!requiresSignature) {
            // 署名用パスワードが不要なので次の処理に飛ばす
            checkInputSupportRetries(isoDep);
            return;
        }
        // The request with index 0 returns the signature password's remaining tries through
        // getRetryCount. A count of zero stops the chain with state 1 before any verify is sent.
        NfcCardService.getInstance().postReadRecord(isoDep, 0, new app.nfc.card.ResultCallback() {
            @Override
            public void onResult(CardResult result, CardError error) {
                if (result == null) {
                    Log.d("modo", "1.署名用パスワード残り回数確認 エラー");
                    if (error != null) {
                        Log.d("modo", error.getMessage());
                    }
                    state = 5;
                    return;
                }
                signRetries = result.getRetryCount();
                Log.d("modo", "1.署名用パスワード残り回数確認 : " + Integer.toString(signRetries));
                if (signRetries == 0) {
                    state = 1;
                    return;
                }
                advanceProgress(1);
                checkInputSupportRetries(isoDep);
            }
        });
    }

    private void checkInputSupportRetries(IsoDep isoDep) {
        // Both personal info and the individual number need the input-support password, so this
        // step is skipped only when neither is requested.
        if (!requiresPersonalInfo && !requiresMyNumber) {
            // 券面事項入力補助アプリケーションパスワードが不要なので次の処理に飛ばす
            verifyInputSupport(isoDep);
            return;
        }
        // Index 2 answers with the input-support password's remaining tries. Zero stops the chain
        // with state 1, so no verify is tried against a locked password.
        NfcCardService.getInstance().postReadRecord(isoDep, 2, new app.nfc.card.ResultCallback() {
            @Override
            public void onResult(CardResult result, CardError error) {
                if (result == null) {
                    Log.d("modo", "2.券面入力補助用パスワード残り回数確認 エラー");
                    if (error != null) {
                        Log.d("modo", error.getMessage());
                    }
                    state = 5;
                    return;
                }
                inputSupportRetries = result.getRetryCount();
                Log.d("modo", "2.券面入力補助用パスワード残り回数確認 : " + Integer.toString(inputSupportRetries));
                if (inputSupportRetries == 0) {
                    state = 1;
                    return;
                }
                advanceProgress(1);
                verifyInputSupport(isoDep);
            }
        });
    }

    private void verifyInputSupport(IsoDep isoDep) {
        if (!requiresPersonalInfo && !requiresMyNumber) {
            // 券面事項入力補助アプリケーションパスワードが不要なので次の処理に飛ばす
            readMyNumber(isoDep);
            return;
        }
        // A null error means the password matched. A non-null one goes to handlePasswordError,
        // which turns it into state 1 with a new count or into state 5.
        NfcCardService.getInstance().postVerifyCard(isoDep, inputSupportPassword, new ResultCallback() {
            @Override
            public void onResult(CardError error) {
                if (error != null) {
                    Log.d("modo", "3.券面事項入力補助パスワードの照合 エラー");
                    Log.d("modo", error.getMessage());
                    handlePasswordError(error, PasswordKind.InputSupport);
                    return;
                }
                Log.d("modo", "3.券面事項入力補助パスワードの照合 成功！");
                // On success the counter goes back to the default 3, and that is the value
                // reported to the activity.
                inputSupportRetries = defaultInputSupportRetries;
                advanceProgress(1);

                // 以下は券面事項入力補助アプリケーションパスワードが必要な処理
                readMyNumber(isoDep);
            }
        });
    }

    private void verifySignaturePassword(IsoDep isoDep) {
        if (!requiresSignature) {
            // 署名用パスワードが不要なので次の処理に飛ばす
            readSignatureData(isoDep);
            return;
        }
        // Success arrives as onError with a null error; a non-null error goes to
        // handlePasswordError for the signature counter.
        NfcCardService.getInstance().postReadAttribute(isoDep, signaturePassword, new TagErrorCallback() {
            @Override
            public void onError(CardError error) {
                if (error != null) {
                    Log.d("modo", "6.署名用電子証明書パスワード照合 エラー");
                    Log.d("modo", error.getMessage());
                    handlePasswordError(error, PasswordKind.Signature);
                    return;
                }
                Log.d("modo", "6.署名用電子証明書パスワード照合 成功！");
                signRetries = defaultSignRetries;
                advanceProgress(1);
                readSignatureData(isoDep);
            }
        });
    }

    private void readMyNumber(IsoDep isoDep) {
        if (!requiresMyNumber) {
            // マイナンバーが不要なので次の処理に飛ばす
            readBasicInfo(isoDep);
            return;
        }

        // A null result is handled as a password failure even when no error is given. With a null
        // error, handlePasswordError finds no retry count and sets state 5.
        NfcCardService.getInstance().readDetailInfoAsync(isoDep, inputSupportPassword, new ReadCallback() {
            @Override
            public void onRead(MyNumberResult result, CardError error) {
                if (result == null) {
                    Log.d("modo", "4.マイナンバー取得 エラー");
                    if (error != null) {
                        Log.d("modo", error.getMessage());
                    }
                    handlePasswordError(error, PasswordKind.InputSupport);
                    return;
                }
                individualNumber = result.getIndividualNumber();
                advanceProgress(1);
                readBasicInfo(isoDep);
            }
        });
    }

    private void readBasicInfo(IsoDep isoDep) {
        // Unlike readMyNumber, this checks both flags, so basic info is also read when only the
        // individual number is requested.
        if (!requiresPersonalInfo && !requiresMyNumber) {
            // 券面事項情報が不要なので次の処理に飛ばす
            verifySignaturePassword(isoDep);
            return;
        }
        NfcCardService.getInstance().readBasicInfoAsync(isoDep, inputSupportPassword, new ApduHandler() {
            @Override
            public void onResponse(BasicInfoResult result, CardError error) {
                if (result == null) {
                    Log.d("modo", "5.基本４情報の取得 エラー");
                    if (error != null) {
                        Log.d("modo", error.getMessage());
                    }
                    state = 5;
                    return;
                }
                address = result.getAddress();
                birthday = result.getBirthday();
                name = result.getName();
                gender = result.getGender();

                Log.d("modo", "5 署名データ : " + result.getSignedPersonalInformation().toString());
                // The signed data is stored as Base64 of the bytes of its string form, using the
                // platform default charset and Base64.DEFAULT, which may insert line breaks.
                signedPersonalInformation = Base64.encodeToString(result.getSignedPersonalInformation().toString().getBytes(), Base64.DEFAULT);

                advanceProgress(1);
                verifySignaturePassword(isoDep);
            }
        });
    }

    private void readSignatureData(IsoDep isoDep) {
        if (!requiresSignature) {
            // 署名データが不要なので次の処理に飛ばす
            computeHashes(isoDep);
            return;
        }
        NfcCardService.getInstance().postReadApplicationData(isoDep, signaturePassword, new TagReadCallback() {

            @Override
            public void onRead(SignatureDataResult result, CardError error) {
                if (result == null) {
                    Log.d("modo", "7.署名用電子証明書バイナリデータの取得 エラー");
                    if (error != null) {
                        Log.d("modo", error.getMessage());
                    }
                    state = 5;
                    return;
                }
                Log.d("modo", "7.署名用電子証明書バイナリデータの取得 成功");
                Log.d("modo", result.getSignatureData().toString());

                // Base64.DEFAULT here, unlike the NO_WRAP used for the digests, may break the
                // certificate text into lines.
                signatureData = Base64.encodeToString(result.getSignatureData(), Base64.DEFAULT);
                advanceProgress(1);
                computeHashes(isoDep);
            }
        });
    }


    private void computeHashes(IsoDep isoDep) {
        // Without a signature request the chain ends here with state 3. A read that needs nothing
        // at all also reaches this point through the skips and finishes the same way.
        if (!requiresSignature) {
            // 署名が不要なので終了
            state = 3;
            return;
        }
        if (multiMode) {
            try {
                try {
                    // A parse error, or an entry that is not an object with a data field, throws
                    // JSONException, lands in the inner catch and sets state 5.
                    JSONArray dataList = new JSONArray(applicationData);
                    digests = new String[dataList.length()];
                    signatureDigests = new String[dataList.length()];
                    for (var i = 0; i < dataList.length(); i++) {
                        JSONObject data = dataList.getJSONObject(i);
                        // Each entry gets a fresh SHA-256 of its data field's string form in
                        // UTF-8. The loop posts one card request per entry without waiting for
                        // earlier ones to finish.
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        messageDigest.update(data.get("data").toString().getBytes(StandardCharsets.UTF_8));
                        byte[] digest = messageDigest.digest();
                        if (digests != null) {
                            digests[i] = Base64.encodeToString(digest, Base64.NO_WRAP);
                        }
                        // The loop index is copied to an effectively final local, so each callback
                        // writes into its own entry's slot whatever order the callbacks arrive in.
                        int counter = i;
                        NfcCardService.getInstance().postReadSignedData(isoDep, signaturePassword, digest, new TagWriteCallback() {

                            @Override
                            public void onWrite(HashResult result, CardError error) {
                                if (result == null) {
                                    Log.d("modo", "8.文字列のSHA-256ハッシュ値を求める エラー");
                                    if (error != null) {
                                        Log.d("modo", error.getMessage());
                                    }
                                    state = 5;
                                    return;
                                }
                                Log.d("modo", "8.文字列のSHA-256ハッシュ値を求める 成功！！");
                                Log.d("modo", result.getHash().toString());

                                if (signatureDigests != null) {
                                    signatureDigests[counter] = Base64.encodeToString(result.getHash(), Base64.NO_WRAP);
                                }
                                // Only successful callbacks are counted, so state reaches 3 only
                                // when every entry succeeded. With three entries the third success
                                // sets it; a single failure leaves the count short and state at 5.
                                completedSignatureDigests++;
                                advanceProgress(1);
                                if (completedSignatureDigests == dataList.length()) {
                                    Log.d("test", dataList.length() + "件中" + completedSignatureDigests + "件終了");
                                    state = 3;
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    state = 5;
                    Log.d("test", e.toString());
                }
            } catch (Exception e) {
                // Any other exception, such as SHA-256 being unavailable, also ends the session
                // with state 5.
                state = 5;
                Log.d("modo", "8.文字列のSHA-256ハッシュ値を求める ハッシュ生成エラー : " + e.getMessage());
                Log.d("modo", e.getLocalizedMessage());
            }

        } else {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(applicationData.getBytes(StandardCharsets.UTF_8));
                byte[] digest = messageDigest.digest();
                // The digest's Base64 is stored before the card request is sent, so it is set even
                // if signing later fails.
                this.digest = Base64.encodeToString(digest, Base64.NO_WRAP);
                NfcCardService.getInstance().postReadSignedData(isoDep, signaturePassword, digest, new TagWriteCallback() {

                    @Override
                    public void onWrite(HashResult result, CardError error) {
                        if (result == null) {
                            Log.d("modo", "8.文字列のSHA-256ハッシュ値を求める エラー");
                            if (error != null) {
                                Log.d("modo", error.getMessage());
                            }
                            state = 5;
                            return;
                        }
                        Log.d("modo", "8.文字列のSHA-256ハッシュ値を求める 成功！！");
                        Log.d("modo", result.getHash().toString());

                        // Holds the card's result for the single digest; after this the session is
                        // complete.
                        signatureForSign = Base64.encodeToString(result.getHash(), Base64.NO_WRAP);
                        advanceProgress(1);
                        state = 3;
                    }
                });
            } catch (Exception e) {
                state = 5;
                Log.d("modo", "8.文字列のSHA-256ハッシュ値を求める ハッシュ生成エラー : " + e.getMessage());
                Log.d("modo", e.getLocalizedMessage());
            }
        }
    }

    /** パスワード照合エラーから残り回数を取り出す。該当しないエラーは -1 */
    private int extractRetryCount(CardError error) {
        if (error == null) {
            return -1;
        }
        // The message must be M.ERR.F_JLA_, then three non-underscore characters, an underscore,
        // two more, and .2 or .3. For example M.ERR.F_JLA_ABC_DE.2 matches, while the same code
        // ending in .1 gives -1 and is handled as a general error.
        Pattern pattern = Pattern.compile("^M\\.ERR\\.F_JLA_[^_]{3}_[^_]{2}\\.(2|3)$");
        Matcher matcher = pattern.matcher(error.getMessage());
        if (!matcher.find()) {
            // エラーコード不正
            return -1;
        }
        // A retry count of -1 on a matching error is reported as 0, which isAnyPasswordLocked
        // reads as locked.
        int retryCount = error.getRetryCount();
        if (retryCount == -1) {
            return 0;
        }
        return retryCount;
    }

    /**
     * Turns a verify or read failure into state 5 when extractRetryCount finds no count, or
     * otherwise into state 1 after storing the count for the given password kind. The other
     * password's counter is left as it was.
     */
    private void handlePasswordError(CardError error, PasswordKind passwordKind) {
        int retries = extractRetryCount(error);
        if (retries == -1) {
            state = 5;
            return;
        }
        switch (passwordKind) {
            case InputSupport:
                inputSupportRetries = retries;
                break;
            case Signature:
                signRetries = retries;
                break;
        }
        Log.d("modo", String.format("パスワードエラー 残り回数 InputSupport=%s, Signature=%s", inputSupportRetries, signRetries));
        state = 1;
    }

    // 進捗
    int progress = 0;
    /**
     * progress counts finished steps and progressTotal the steps expected; the activity reports
     * their ratio as a percentage.
     */
    int progressTotal = 0;

    private void advanceProgress(int value) {
        Log.d("progress", String.format("%d/%d", this.progress, this.progressTotal));
        // The check comes before the add, so with steps of 1 progress stops at progressTotal.
        // Requesting only the individual number gives a total of 3 but four advancing steps, and
        // the fourth step adds nothing.
        if (this.progress >= this.progressTotal) {
            return;
        }
        this.progress += value;
    }

    /**
     * Counts the steps that call advanceProgress for the current flags, so the flags must be set
     * before reset calls this. Personal info plus individual number gives 1 + 1 + 2 = 4; a
     * signature adds the entry count in multi mode or 1 otherwise, plus 3 for the retry check,
     * verify and certificate read.
     */
    private int computeProgressTotal() {
        int progress = 0;
        if (requiresPersonalInfo) {
            progress += 1;
        }
        if (requiresMyNumber) {
            progress += 1;
        }
        if (requiresPersonalInfo || requiresMyNumber) {
            progress += 1;
            progress += 1;
        }
        if (requiresSignature) {
            if (multiMode) {
                try {
                    // If applicationData is not a JSON array, the entries add nothing here, and
                    // computeHashes then fails with state 5.
                    progress += new JSONArray(applicationData).length(); // 署名（件数分）
                } catch(JSONException e) {
                }
            } else {
                progress += 1; // 署名
            }
            progress += 1; // 署名用パスワード残り回数確認
            progress += 1; // 署名用電子証明書パスワード照合
            progress += 1; // 署名用電子証明書バイナリデータの取得
        }
        // The activity divides by this total, so a read that requests nothing gets 1, and its
        // percentage stays 0 even after it completes.
        if (progress == 0) {
            // 0 にならないようにする
            progress += 1;
        }
        return progress;
    }
}
