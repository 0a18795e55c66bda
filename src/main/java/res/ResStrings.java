/*
 * Gives each message name its Android string resource id, so the card code can pass a constant to
 * context.getString. Each value is copied from the generated R.string class of the app package.
 * The text itself is looked up from the app's resources at run time.
 */
package res;

import jp.co.lanritra.iammobile.R;

/**
 * The R.string ids of the card library's messages (res/values/strings.xml). The UPPER_CASE names
 * are those of CardReader and nfc.reader2, the camelCase ones those of NfcCardService and
 * NfcCardReader.
 */
public final class ResStrings {
    public static final int ERROR_EMPTY_INPUT = R.string.error_empty_input;
    public static final int ERROR_SHORT_INPUT = R.string.error_short_input;
    public static final int ERROR_LONG_INPUT = R.string.error_long_input;
    /**
     * RecordReader throws with this text for a record other than 0 or 2.
     */
    public static final int ERROR_INVALID_INPUT = R.string.error_invalid_input;
    /**
     * RecordReader throws with this text when it is given no tag.
     */
    public static final int ERROR_NO_CARD = R.string.error_no_card;
    public static final int ERROR_LOCKED_FOR_SIGN = R.string.error_locked_for_sign;
    public static final int ERROR_LOCKED_FOR_AUTH = R.string.error_locked_for_auth;
    public static final int ERROR_UNLOCK = R.string.error_unlock;
    public static final int ERROR_SIGN_READ = R.string.error_sign_read;
    public static final int ERROR_AUTH_READ = R.string.error_auth_read;
    public static final int SIGN_STEP_ONE_ERROR = R.string.sign_step_one_error;
    public static final int SIGN_STEP_TWO_ERROR = R.string.sign_step_two_error;
    public static final int SIGN_STEP_THREE_ERROR = R.string.sign_step_three_error;
    public static final int AUTH_STEP_ONE_ERROR = R.string.auth_step_one_error;
    public static final int AUTH_STEP_TWO_ERROR = R.string.auth_step_two_error;
    public static final int AUTH_STEP_THREE_ERROR = R.string.auth_step_three_error;
    public static final int ERROR_SIGN_INTERNAL = R.string.error_sign_internal;
    public static final int ERROR_AUTH_INTERNAL = R.string.error_auth_internal;
    public static final int CERT_INPUT_ERROR = R.string.cert_input_error;
    /**
     * NfcCardBase.connectIfNeeded uses this text when connecting to the tag throws IOException.
     */
    public static final int CONNECTION_ERROR = R.string.connection_error;
    public static final int INPUT_ERROR = R.string.input_error;
    public static final int VERIFY_ERROR = R.string.verify_error;
    public static final int VERIFY_BLOCKED_ERROR = R.string.verify_blocked_error;
    public static final int VERIFY_RETRY_ERROR = R.string.verify_retry_error;
    public static final int HASH_ERROR = R.string.hash_error;
    public static final int SIGN_INPUT_ERROR = R.string.sign_input_error;
    public static final int SELECT_ERROR = R.string.select_error;
    public static final int SIGN_ERROR = R.string.sign_error;

    public static final int securityError = R.string.security_error;
    public static final int basicInfoError = R.string.basic_info_error;
    public static final int detailInfoError = R.string.detail_info_error;
    public static final int readerError = R.string.reader_error;
    public static final int timeoutError = R.string.timeout_error;

    /**
     * The private constructor stops instances from being made, since the class only holds
     * constants.
     */
    private ResStrings() {}
}
