package app.nfc;

import model.BasicInfoResult;
import model.CardError;

/**
 * Delivers a BasicInfoResult and a CardError in one call.
 */
public interface ApduHandler {
    void onResponse(BasicInfoResult paramBasicInfoResult, CardError paramCardError);
}
