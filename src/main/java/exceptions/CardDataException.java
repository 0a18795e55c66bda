package exceptions;

/** Card data that does not parse or verify. */
public class CardDataException extends Exception {
}
