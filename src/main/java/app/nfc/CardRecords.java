/*
 * Cuts the card-info block into four fixed slices and a SHA-256 digest of a fifth range. The
 * slices are read at offsets 0, 8, 43 and 80 with lengths 336, 37, 37 and 256, so they overlap:
 * the first spans all the others. The digest covers 70 bytes from offset 5. CardResponse turns any
 * exception here into CardDataException.
 */
package app.nfc;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import app.nfc.card.ByteBufferUtils;
import app.nfc.card.Sha256Hasher;

public class CardRecords {
  private byte[] recordOne;
  
  private byte[] recordTwo;
  
  private byte[] recordThree;
  
  private byte[] recordFour;
  
  private byte[] decodedTail;
  
  public CardRecords(ByteBuffer buffer) throws NoSuchAlgorithmException {
    this.recordOne = ByteBufferUtils.readBytes(buffer, 0, 336);
    this.recordTwo = ByteBufferUtils.readBytes(buffer, 8, 37);
    this.recordThree = ByteBufferUtils.readBytes(buffer, 43, 37);
    this.recordFour = ByteBufferUtils.readBytes(buffer, 80, 256);
    // The digest is the only derived value; the other fields are raw slices.
    this.decodedTail = Sha256Hasher.sha256(ByteBufferUtils.readBytes(buffer, 5, 70));
  }
  
  public byte[] getRecordFour() {
    return this.recordFour;
  }
  
  public byte[] getRecordThree() {
    return this.recordThree;
  }
  
  public byte[] getRecordTwo() {
    return this.recordTwo;
  }
  
  public byte[] getDecodedTail() {
    return this.decodedTail;
  }
  
  public byte[] getRecordOne() {
    return this.recordOne;
  }
}
