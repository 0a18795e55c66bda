/*
 * Callback that reports the outcome as a card error value.
 */
package app.nfc;

import result.CardError;

public interface ResultCallback {
  void onResult(CardError error);
}
