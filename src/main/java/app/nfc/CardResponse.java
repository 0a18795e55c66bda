/*
 * Collects what authenticate reads from the card and parses it. This covers TLV fields from the
 * auth certificate block, fixed CardRecords slices from the card-info block, an RSA public key
 * from the certificate block, SHA-256 digests of chosen ranges, and the raw signature, challenge
 * and buffer. The reader fills the object step by step through its constructors, parse methods and
 * setters, and each field stays null until its step runs. verifySignature checks a signature with
 * a given key and records the inputs only when the check succeeds.
 */
package app.nfc;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import app.nfc.card.ByteBufferUtils;
import app.nfc.card.Sha256Hasher;
import exceptions.CardDataException;

public class CardResponse {
  private byte[] serialNumber;
  
  private byte[] header;
  
  private byte[] cardInfoA;
  
  private byte[] hashBlock;
  
  private byte[] cardIdBlock;
  
  private byte[] trailerBlock;
  
  private byte[] holderBlock;
  
  private byte[] keyBlock;
  
  private byte[] issuerBlock;
  
  private byte[] expiryBlock;
  
  private byte[] signatureBlock;
  
  private byte[] rawCertificate;
  
  private byte[] rawBuffer;
  
  private byte[] challenge;
  
  private byte[] signature;
  
  private byte[] decryptedRecord;
  
  private PublicKey publicKey;
  
  private byte[] decryptedCert;
  
  /**
   * Offsets used by parsePublicKey with exclusive ends: the exponent is bytes 7 to 9, and the
   * modulus is the 256 bytes 14 to 269.
   */
  private final int exponentStart = 7;
  
  private final int exponentEnd = 10;
  
  private final int modulusStart = 14;
  
  private final int modulusEnd = 270;
  
  /**
   * Set, along with signedData and signedMessage, only after verifySignature succeeds.
   */
  PublicKey verifiedKey;
  
  private byte[] signedData;
  
  private byte[] signedMessage;
  
  public CardResponse() {}
  
  /**
   * Expects the buffer's position at the end of the data, as readCertBlock leaves it. It skips 11
   * bytes and then reads four TLV fields in order. Any failure, including a short buffer, becomes
   * UnsupportedEncodingException with a fixed code string.
   */
  public CardResponse(ByteBuffer buffer) throws UnsupportedEncodingException {
    // Must be taken before the position is moved to 11; afterwards this would give 0. For example,
    // a 300-byte block hashes 289 bytes from offset 11.
    int decodedLength = buffer.position() - 11;
    try {
      buffer.position(11);
      this.cardInfoA = readTlvField(buffer);
      this.hashBlock = readTlvField(buffer);
      this.cardIdBlock = readTlvField(buffer);
      this.trailerBlock = readTlvField(buffer);
      this.decryptedCert = Sha256Hasher.sha256(ByteBufferUtils.readBytes(buffer, 11, decodedLength));
    } catch (Exception e) {
      throw new UnsupportedEncodingException("M.ERR.COM.7");
    } 
  }
  
  // Reads a two-byte tag and its length; only the accepted tags yield a value, others an empty array.
  private byte[] readTlvField(ByteBuffer buffer) {
    byte[] value = new byte[0];
    // The accepted tags are 0xDF21 to 0xDF25 (57121 to 57125) and 0xDF51 (57169).
    int tag = buffer.getShort() & 0xFFFF;
    int length = buffer.get() & 0xFF;
    if ((tag >= 57121 && tag <= 57125) || tag == 57169) {
      // A length byte of 0x82 means two big-endian length bytes follow, so 82 01 00 gives 256.
      if (length == 130)
        length = buffer.getShort() & 0xFFFF; 
      value = new byte[length];
      buffer.get(value, 0, length);
    } 
    return value;
  }
  
  public PublicKey getPublicKey() {
    return this.publicKey;
  }
  
  public byte[] getRawCertificate() {
    return this.rawCertificate;
  }
  
  /**
   * Needs rawCertificate, which parseCertificate sets first. The exponent comes from bytes 44 to
   * 46 and a 256-byte modulus from bytes 51 to 306. A missing algorithm is rethrown unchecked, and
   * an invalid spec or a bad index becomes CardDataException.
   */
  public PublicKey buildPublicKeyFromCertificate(String algorithm) throws CardDataException {
    PublicKey key = null;
    try {
      byte[] exponentSlice = Arrays.copyOfRange(this.rawCertificate, 44, 47);
      byte[] modulusSlice = Arrays.copyOfRange(this.rawCertificate, 51, 307);
      // Signum 1 keeps a leading byte of 0x80 or above from making the value negative.
      BigInteger exponent = new BigInteger(1, exponentSlice);
      BigInteger modulus = new BigInteger(1, modulusSlice);
      RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
      KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
      key = keyFactory.generatePublic(keySpec);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (InvalidKeySpecException|ArrayIndexOutOfBoundsException e) {
      throw new CardDataException();
    } 
    return key;
  }
  
  /**
   * Builds the key the same way as buildPublicKeyFromCertificate, but over the given array using
   * the offset fields.
   */
  public PublicKey parsePublicKey(byte[] raw, String algorithm) throws CardDataException {
    PublicKey key= null;
    try {
      byte[] exponentSlice = Arrays.copyOfRange(raw, exponentStart, exponentEnd);
      byte[] modulusSlice = Arrays.copyOfRange(raw, modulusStart, modulusEnd);
      BigInteger exponent = new BigInteger(1, exponentSlice);
      BigInteger modulus = new BigInteger(1, modulusSlice);
      RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
      KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
      key = keyFactory.generatePublic(keySpec);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (ArrayIndexOutOfBoundsException|InvalidKeySpecException e) {
      throw new CardDataException();
    } 
    return key;
  }
  
  /**
   * hash is fed as the message and data is checked as the signature. A false result, a bad key or
   * a signature error throws CardDataException, so the fields below are written only for a valid
   * signature.
   */
  public void verifySignature(PublicKey key, byte[] data, byte[] hash, String algorithm) throws CardDataException {
    try {
      Signature signature = Signature.getInstance(algorithm);
      signature.initVerify(key);
      signature.update(hash);
      if (!signature.verify(data))
        throw new CardDataException(); 
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (InvalidKeyException|SignatureException e) {
      throw new CardDataException();
    } 
    this.verifiedKey = key;
    this.signedData = data;
    this.signedMessage = hash;
  }
  
  public void setSignature(byte[] signature) {
    this.signature = signature;
  }
  
  public byte[] getHashBlock() {
    return this.hashBlock;
  }
  
  /**
   * Keeps the whole backing array, including the header bytes that readDataBlock returns.
   */
  public void setRawBuffer(ByteBuffer buffer) {
    this.rawBuffer = buffer.array();
  }
  
  public void setChallenge(byte[] challenge) {
    this.challenge = challenge;
  }
  
  /**
   * Uses the incoming position as the data length, so it must run directly after the read; after
   * the 17-byte read it hashes bytes 0 to 16. It rewinds before each slice so every read starts
   * from the same state: the serial number is 12 bytes from offset 3, and the header is bytes 0 to
   * 14.
   */
  public void parseHeader(ByteBuffer buffer) throws NoSuchAlgorithmException {
    int pos = buffer.position();
    buffer.rewind();
    this.serialNumber = ByteBufferUtils.readBytes(buffer, 3, 12);
    buffer.rewind();
    this.header = ByteBufferUtils.readBytes(buffer, 0, 15);
    buffer.rewind();
    this.decryptedRecord = Sha256Hasher.sha256(ByteBufferUtils.readBytes(buffer, 0, pos));
  }
  
  /**
   * Copies the four CardRecords slices and its digest into fields, and turns any exception into
   * CardDataException.
   */
  public void parseCardInfo(ByteBuffer buffer) throws CardDataException {
    try {
      CardRecords cardRecords = new CardRecords(buffer);
      this.holderBlock = cardRecords.getRecordOne();
      this.expiryBlock = cardRecords.getRecordTwo();
      this.issuerBlock = cardRecords.getRecordThree();
      this.keyBlock = cardRecords.getRecordFour();
      this.signatureBlock = cardRecords.getDecodedTail();
    } catch (Exception e) {
      throw new CardDataException();
    } 
  }
  
  public byte[] getRawBuffer() {
    return this.rawBuffer;
  }
  
  /**
   * The CardRecords built here is not kept, but any exception from it or from the key build
   * becomes CardDataException. The full backing array, header included, becomes rawCertificate
   * before the RSA key is derived from it.
   */
  public void parseCertificate(ByteBuffer buffer) throws CardDataException {
    try {
      CardRecords cardRecords = new CardRecords(buffer);
      this.rawCertificate = buffer.array();
      this.publicKey = buildPublicKeyFromCertificate("RSA");
    } catch (Exception e) {
      throw new CardDataException();
    } 
  }
  
  public byte[] getCardIdBlock() {
    return this.cardIdBlock;
  }
  
  public byte[] getDecryptedCert() {
    return this.decryptedCert;
  }
  
  public byte[] getSignature() {
    return this.signature;
  }
  
  public byte[] getSerialNumber() {
    return this.serialNumber;
  }
  
  public byte[] getDecryptedRecord() {
    return this.decryptedRecord;
  }
  
  public byte[] getHeader() {
    return this.header;
  }
  
  public byte[] getCardInfoA() {
    return this.cardInfoA;
  }
  
  public byte[] getChallenge() {
    return this.challenge;
  }
  
  public byte[] getTrailerBlock() {
    return this.trailerBlock;
  }
  
  public byte[] getHolderBlock() {
    return this.holderBlock;
  }
  
  public byte[] getKeyBlock() {
    return this.keyBlock;
  }
  
  public byte[] getIssuerBlock() {
    return this.issuerBlock;
  }
  
  public byte[] getExpiryBlock() {
    return this.expiryBlock;
  }
  
  public byte[] getSignatureBlock() {
    return this.signatureBlock;
  }
}
