/*
 * Talks to a contactless card over IsoDep by sending APDUs through the inherited transceive
 * helpers, and turns every failure into a CardException whose message comes from the Context.
 * authenticate connects, selects the applet, verifies the PIN, then reads a fixed series of blocks
 * into a CardResponse. unlockCard stops after PIN verification. internalAuthenticate sends a
 * single command built around a caller's challenge and returns a 256-byte reply. Each public
 * method stores the IsoDep in the base class and sets its timeout before sending anything. Each
 * chunked read follows a readCommand sent with one of the parameter arrays below.
 */
package app.nfc;

import android.content.Context;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;

import app.nfc.card.ApduResponse;
import app.nfc.card.ByteArrayJoiner;
import app.nfc.card.CommandApdu;
import app.nfc.card.NfcCardBase;
import res.ResStrings;
import config.NfcTimeouts;
import errors.ApduException;
import exceptions.CardDataException;
import errors.CardException;
import util.HexCodec;
import util.InputChecks;

public class CardReader extends NfcCardBase {
  /**
   * Sent before PIN verification by both authenticate and unlockCard.
   */
  public static final CommandApdu selectCommand = new CommandApdu(false, "1KAI3EALG4", "KB057NM3KC", "3BABNKCM9K", "6H9NF8GNL4", "3D34KNA0C2", "D3D91KD0D0", "889HBEJ0EK", "1KAI3EALG4", "9I1EEGNIGE", "1KAI3EALG4", "E64GEFN9KE", "E64GEFN9KE", "3BABNKCM9K", "52A5J2EN3C");
  
  /**
   * Sent before every block read, with its data bytes taken from one of the parameter arrays
   * below.
   */
  private static final CommandApdu readCommand = new CommandApdu(false, "1KAI3EALG4", "KB057NM3KC", "2FMF1HBM10", "6H9NF8GNL4");
  /**
   * Sent by verifyPin with the PIN's UTF-8 bytes as data.
   */
  public static final CommandApdu verifyPinCommand = new CommandApdu(false, "1KAI3EALG4", "EK8GJF33DC", "1KAI3EALG4", "0HJAEJ0C8E");
  
  /**
   * Sent only in the sign path, before the fixed 17-byte read that parseHeader consumes.
   */
  private static final String[] readCertHeader = new String[] { "1KAI3EALG4", "E64GEFN9KE" };
  
  /**
   * Sent twice in the auth path: once before the certificate block read and again before the raw
   * data block read.
   */
  private static final String[] readRecordParams = new String[] { "1KAI3EALG4", "2FMF1HBM10" };
  
  /**
   * Sent in both modes; the block that follows goes to parseCardInfo.
   */
  private static final String[] readDataParams = new String[] { "1KAI3EALG4", "F1GDCJ0A5A" };
  
  /**
   * The block read after these parameters goes to parseCertificate.
   */
  private static final String[] readExpiryParams = new String[] { "1KAI3EALG4", "3BABNKCM9K" };
  
  /**
   * Converted to bytes and placed before the challenge in internalAuthenticate's combined command.
   */
  private final String[] selectParams = new String[] { "5K2CJH3L5C", "ILK196859G", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "1KAI3EALG4", "ADDBCK0J1A" };
  
  /**
   * Sent twice: once before the signature read, which keeps the header, and once before the
   * challenge read, which skips it.
   */
  private static final String[] readSignParams = new String[] { "1KAI3EALG4", "GGG7812AN2" };
  
  /**
   * Converted to bytes and appended after the challenge in internalAuthenticate's combined
   * command.
   */
  private final String[] signParams = new String[] { "E64GEFN9KE", "1KAI3EALG4" };
  
  private static final String className = CardReader.class.getName();
  
  /**
   * Stores the Context in the inherited field; every localized error message is looked up through
   * it.
   */
  public CardReader(Context context) {
    this.context = context;
  }
  
  /**
   * Does nothing when InputChecks.isValid accepts the string; otherwise the mode picks the
   * message: 1 for empty, 2 for short, 3 for long, any other value for generic. Every case uses
   * code -1. authenticate passes 1 when signing and 2 otherwise, and unlockCard passes 3.
   */
  private void validateInput(String str, int mode) throws CardException {
    if (!InputChecks.isValid(str))
      if (mode == 1) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_EMPTY_INPUT), -1, null);
      } else if (mode == 2) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_SHORT_INPUT), -1, null);
      } else if (mode == 3) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_LONG_INPUT), -1, null);
      } else {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_INVALID_INPUT), -1, null);
      }  
  }
  
  /**
   * Any ApduException from selecting is reported as the locked-for-sign or locked-for-auth
   * message, keeping the response's cause when there is a response. authenticate compares messages
   * against these same strings later.
   */
  private void selectApplet(boolean isSignAuth) throws CardException{
    try {
      transceiveCommand(selectCommand, null);
    } catch (ApduException e) {
      if (e.getResponse() != null) {
        if (isSignAuth) {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_LOCKED_FOR_SIGN), -1, e.getResponse().getCause());
        } else {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_LOCKED_FOR_AUTH), -1, e
            
              .getResponse().getCause());
        } 
      } else if (isSignAuth) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_LOCKED_FOR_SIGN), -1, null);
      } else {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_LOCKED_FOR_AUTH), -1, null);
      } 
    } 
  }
  
  // Reads in chunks of at most 255 bytes until readLength bytes are collected.
  private ByteBuffer readBinaryChunks(int offset, int readLength) throws ApduException {
    // Per-request cap: a total of 300 bytes is fetched as 255 bytes at offset, then 45 bytes at
    // offset + 255.
    int maxLen = 255;
    // The buffer is sized to the exact total and is not flipped, so on return its position equals
    // the total. parseHeader and the CardResponse constructor rely on that position.
    ByteBuffer buf = ByteBuffer.allocate(readLength);
    buf.order(ByteOrder.BIG_ENDIAN);
    do {
      int lenToRead = (readLength > maxLen) ? maxLen : readLength;
      // Each request starts at the running offset and asks for at most maxLen bytes.
      ApduResponse response = transceiveCommand(new CommandApdu(offset, lenToRead),null);
      int respLength = response.getData().length;
      // A reply of any other length aborts the whole read, which also keeps a zero-length reply
      // from looping forever. The exception carries the response so callers can keep its cause.
      if (lenToRead != respLength) {
        throw new ApduException(response);
      }
      buf.put(response.getData());
      offset += respLength;
      readLength -= respLength;
    } while (readLength > 0);
    return buf;
  }
  
  /**
   * Returns normally when the card accepts the PIN. Failures go through getErrorMessage with a
   * kind and the mode's lock code: kind 1 for an encoding failure or a missing response, 3 for
   * status word 27012 (0x6984), 2 for 0x63C0 to 0x63CF, and 4 for anything else.
   */
  private void verifyPin(String pin, int codeIfLocked) throws CardException {
    try {
      byte[] pinBytes = pin.getBytes("UTF-8");
      transceiveCommand(verifyPinCommand, pinBytes);
    } catch (UnsupportedEncodingException e) {
      throw new CardException(getErrorMessage(1, codeIfLocked), -1, null);
    } catch (ApduException e) {
      if (e.getResponse() == null)
        throw new CardException(getErrorMessage(1, codeIfLocked), -1, null); 
      ApduResponse response = e.getResponse();
      int sw = response.getStatusWord();
      if (sw == 27012) {
        throw new CardException(getErrorMessage(3, codeIfLocked), -1, null);
      } else if ((sw & 0xFFF0) == 25536) {
        // The low four bits become the exception's code, so status word 0x63C2 (25538) gives code
        // 2.
        throw new CardException(
            getErrorMessage(2, codeIfLocked), (sw & 0xF), null);
      } else {
        throw new CardException(
            getErrorMessage(4, codeIfLocked), -1, response.getCause());
      } 
    } 
  }
  
  /**
   * Fetches the first 5 bytes at offset 0 and takes the length from byte 2. For example, a header
   * whose bytes 2 to 4 are 82 01 2C gives 0x012C = 300.
   */
  private int readLength() throws ApduException {
    ApduResponse response = transceiveCommand(new CommandApdu(0, 5), null);
    byte[] headerRaw = response.getData();
    int dataLength = headerRaw[2] & 0xFF;
    // 0x82: the length is given by the next two bytes
    if (dataLength == 130)
      dataLength = ((headerRaw[3] & 0xFF) << 8) + (headerRaw[4] & 0xFF); 
    return dataLength;
  }
  
  /**
   * Returns only the value bytes, or null for a zero length. Lengths above 127 are taken to use
   * the 5-byte header and others the 3-byte one. For example, length 300 reads bytes 5 to 304.
   */
  private ByteBuffer readCertBlock() throws ApduException {
    int dataLength = readLength();
    int offset = 0;
    if (dataLength == 0)
      return null; 
    if (dataLength > 127) {
      offset = 5;
    } else {
      offset = 3;
    } 
    return readBinaryChunks(offset, dataLength);
  }
  
  /**
   * Uses the same header rule as readCertBlock but reads from offset 0 and keeps the header.
   * Length 100 therefore returns 103 bytes, and length 300 returns 305.
   */
  private ByteBuffer readDataBlock() throws ApduException {
    int dataLength = readLength();
    int offset = 0;
    if (dataLength == 0)
      return null; 
    if (dataLength > 127) {
      offset = 5;
    } else {
      offset = 3;
    } 
    dataLength += offset;
    return readBinaryChunks(0, dataLength);
  }
  
  /**
   * isSignAuth selects the mode: validation mode 1 or 2, lock code 9 or 10, and the sign or auth
   * messages. The steps must stay in order: connect, select, verify the PIN, run the mode-specific
   * reads, then read card info, certificate, signature and challenge, each after its readCommand.
   * Any failure ends the sequence with a CardException.
   */
  public CardResponse authenticate(String pin, boolean isSignAuth, IsoDep isoDep) throws CardException {
    // With no Context, no localized message can be looked up, so a fixed code string is used
    // instead.
    if (this.context == null)
      throw new CardException("M.ERR.COM.5", -1, null); 
    validateInput(pin, isSignAuth ? 1 : 2);
    if (isoDep == null)
      throw new CardException(this.context
          .getString(ResStrings.ERROR_NO_CARD), -1, null); 
    // Stored in the base class so that later transceiveCommand calls reach this tag.
    setIsoDep(isoDep);
    getIsoDep().setTimeout(
          NfcTimeouts.CORD_COMMAND_TIMEOUT_MILLS.getValue());
    // A tag that is already connected is reused, and a failed connect is reported as no card.
    if (!getIsoDep().isConnected())
      try {
        getIsoDep().connect();
      } catch (IOException e) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_NO_CARD), -1, null);
      }  
    selectApplet(isSignAuth);
    // Passed to verifyPin so its messages match the mode.
    int codeIfLocked = isSignAuth ? 9 : 10;
    try {
      verifyPin(pin, codeIfLocked);
    } catch (CardException e) {
      // A lock message from verifyPin is replaced by the mode's read error, keeping its code and
      // detail. Any other CardException is rethrown unchanged.
      if (isSignAuth) {
        if (this.context
          .getString(ResStrings.ERROR_LOCKED_FOR_SIGN)
          .equals(e.getMessage()))
          throw new CardException(this.context
              .getString(ResStrings.ERROR_SIGN_READ), e
              
              .getCode(), e
              .getDetail()); 
      } else if (this.context
        .getString(ResStrings.ERROR_LOCKED_FOR_AUTH)
        .equals(e.getMessage())) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_AUTH_READ), e
            
            .getCode(), e
            .getDetail());
      } 
      throw e;
    } 

    // The sign path fills this empty instance, while the auth path replaces it with one built from
    // the certificate block.
    CardResponse response = new CardResponse();
    if(isSignAuth){
      try {
        transceiveCommand(readCommand, HexCodec.fromHexStrings(readCertHeader));
        // A fixed 17-byte read, so parseHeader sees position 17 and hashes bytes 0 to 16.
        ByteBuffer data = readBinaryChunks(0, 17);
        response.parseHeader(data);
      } catch (ApduException e) {
        if (e.getResponse() != null) {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_SIGN_READ), -1, e
              
              .getResponse().getCause());
        } else {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_SIGN_READ), -1, null);
        } 
      } catch (NoSuchAlgorithmException e) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_SIGN_READ), -1, null);
      } 

    }else{

      try {
        transceiveCommand(readCommand, HexCodec.fromHexStrings(readRecordParams));
        // Passed on with its position at the end, which the CardResponse constructor uses to size
        // the range it hashes.
        ByteBuffer data= readCertBlock();
        if (data == null)
          throw new CardException(this.context
              .getString(ResStrings.ERROR_AUTH_READ), -1, null);
        response= new CardResponse(data);
      } catch (ApduException e) {
        if (e.getResponse() != null) {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_AUTH_READ), -1, e
              
              .getResponse().getCause());
        } else {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_AUTH_READ), -1, null);
        } 
      } catch (UnsupportedEncodingException e) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_AUTH_READ), -1, null);
      } 
      try {
        transceiveCommand(readCommand, HexCodec.fromHexStrings(readRecordParams));
        // This time the header is kept, and the whole block is stored as the raw buffer.
        ByteBuffer data=readDataBlock();
        response.setRawBuffer(data);
      } catch (ApduException e) {
        if (e.getResponse() != null) {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_AUTH_READ), -1, e
              
              .getResponse().getCause());
        } else {
          throw new CardException(this.context
              .getString(ResStrings.ERROR_AUTH_READ), -1, null);
        } 
      } 
    }
    // These messages depend only on the mode and label the three shared steps below.
    String errMsg1, errMsg2, errMsg3;
    if (isSignAuth) {
      errMsg1 = this.context.getString(ResStrings.SIGN_STEP_ONE_ERROR);
      errMsg2 = this.context.getString(ResStrings.SIGN_STEP_TWO_ERROR);
      errMsg3 = this.context.getString(ResStrings.SIGN_STEP_THREE_ERROR);
    } else {
      errMsg1 = this.context.getString(ResStrings.AUTH_STEP_ONE_ERROR);
      errMsg2 = this.context.getString(ResStrings.AUTH_STEP_TWO_ERROR);
      errMsg3 = this.context.getString(ResStrings.AUTH_STEP_THREE_ERROR);
    }

    try {
      // Step one: both an ApduException and a parse failure map to the first message.
      transceiveCommand(readCommand, HexCodec.fromHexStrings(readDataParams));
      ByteBuffer data=readDataBlock();
      response.parseCardInfo(data);
    } catch (ApduException e) {
      if (e.getResponse() != null) {
        throw new CardException(errMsg1, -1, e
            
            .getResponse().getCause());
      } else {
        throw new CardException(errMsg1, -1, null);
      } 
    } catch (CardDataException e) {
      throw new CardException(errMsg1, -1, null);
    } 
    try {
      // Step two: parseCertificate stores this block and derives the RSA public key from it.
      transceiveCommand(readCommand, HexCodec.fromHexStrings(readExpiryParams));
      ByteBuffer data= readDataBlock();
      response.parseCertificate(data);
    } catch (ApduException e) {
      if (e.getResponse() != null) {
        throw new CardException(errMsg2, -1, e
            
            .getResponse().getCause());
      } else {
        throw new CardException(errMsg2, -1, null);
      } 
    } catch (CardDataException e) {
      throw new CardException(errMsg2, -1, null);
    } 
    try {
      // Step three: the signature is the whole block, header included, via data.array().
      transceiveCommand(readCommand, HexCodec.fromHexStrings(readSignParams));
      ByteBuffer data= readDataBlock();
      if (data == null)
        throw new CardException(errMsg3, -1, null);
      response.setSignature(data.array());
    } catch (ApduException e) {
      if (e.getResponse() != null) {
        throw new CardException(errMsg3, -1, e
            
            .getResponse().getCause());
      } else {
        throw new CardException(errMsg3, -1, null);
      } 
    } 
    try {
      // The same parameters are sent again, but readCertBlock drops the header, so the challenge
      // holds only value bytes.
      transceiveCommand(readCommand, HexCodec.fromHexStrings(readSignParams));
      ByteBuffer data= readCertBlock();
      if (data == null)
        throw new CardException(errMsg3, -1, null);
      response.setChallenge(data.array());
    } catch (ApduException e) {
      if (e.getResponse() != null) {
        throw new CardException(errMsg3, -1, e
            
            .getResponse().getCause());
      } else {
        throw new CardException(errMsg3, -1, null);
      } 
    } 
    return response;
  }
  
  /**
   * Connects, selects and verifies the PIN without reading anything, and returns normally only
   * when verifyPin does not throw. It uses validation mode 3 and lock code 11, and a select
   * failure is reported as ERROR_UNLOCK instead of a lock message.
   */
  public void unlockCard(String pin, IsoDep isoDep) throws CardException {
    if (this.context == null)
      throw new CardException("M.ERR.COM.5", -1, null); 
    validateInput(pin, 3);
    if (isoDep == null)
      throw new CardException(this.context
          .getString(ResStrings.ERROR_NO_CARD), -1, null); 
    setIsoDep(isoDep);
    getIsoDep().setTimeout(
          NfcTimeouts.CORD_COMMAND_TIMEOUT_MILLS.getValue());
    if (!getIsoDep().isConnected())
      try {
        getIsoDep().connect();
      } catch (IOException e) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_NO_CARD), -1, null);
      }  
    try {
      transceiveCommand(selectCommand, null);
    } catch (ApduException e) {
      if (e.getResponse() != null) {
        throw new CardException(this.context
            .getString(ResStrings.ERROR_UNLOCK), -1, e
            
            .getResponse().getCause());
      }
      throw new CardException(this.context
          .getString(ResStrings.ERROR_UNLOCK), -1, null);
    } 
    verifyPin(pin, 11);
  }
  
  /**
   * The command is the selectParams bytes, then the challenge, then the signParams bytes. The
   * reply data is returned only with status 90 00 and exactly 256 bytes. This method never calls
   * connect itself, so it relies on a connection made earlier. For example, a 255-byte reply with
   * status 90 00 still throws.
   */
  public byte[] internalAuthenticate(IsoDep isoDep, byte[] challenge, boolean isSignAuth) throws CardException {
    int codeIfSignLocked;
    String errMsgForSignAuth;
    // Lock code 9 or 10 and the matching internal-auth message are used for every failure below.
    if (isSignAuth) {
      codeIfSignLocked = 9;
      errMsgForSignAuth = this.context.getString(ResStrings.ERROR_SIGN_INTERNAL);
    } else {
      codeIfSignLocked = 10;
      errMsgForSignAuth = this.context.getString(ResStrings.ERROR_AUTH_INTERNAL);
    } 
    if (isoDep == null)
      throw new CardException(this.context
          .getString(ResStrings.ERROR_NO_CARD), -1, null); 
    setIsoDep(isoDep);
    getIsoDep().setTimeout(
          NfcTimeouts.CORD_COMMAND_TIMEOUT_MILLS.getValue());
    ByteArrayJoiner byteArrayJoiner = new ByteArrayJoiner();
    ApduResponse response = null;
    try {
      byte[] selectionCommand = HexCodec.fromHexStrings(this.selectParams);
      byte[] authenticationCommand = HexCodec.fromHexStrings(this.signParams);
      byte[] combinedCommand = byteArrayJoiner.concatThree(selectionCommand, challenge, authenticationCommand);
      response= transceiveRaw(combinedCommand, codeIfSignLocked);
    } catch (CardException e) {
      throw new CardException(errMsgForSignAuth, e.getCode(), e
          .getDetail());
    } 
    byte[] respData = response.getData();
    int respLength = respData.length;
    // Expects status 90 00 and a 256-byte response
    if (response.getSw1() != 144 || response
      .getSw2() != 0)
      throw new CardException(errMsgForSignAuth, -1, null); 
    if (respLength != 256)
      throw new CardException(errMsgForSignAuth, -1, null); 
    return response.getData();
  }
}
