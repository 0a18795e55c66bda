package app.nfc;

import model.CardError;

/**
 * Reports completion through a single CardError argument.
 */
public interface ResultCallback {
  void onResult(CardError paramCardError);
}
