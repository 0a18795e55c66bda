package app.nfc.card;

/** Made by CardReader.internalAuthenticate, which checks the response itself. */
public class ResponseChecker {
}
