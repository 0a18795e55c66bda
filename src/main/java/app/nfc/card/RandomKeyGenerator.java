/*
 * Produces a key in four steps. It draws 32 bytes from a SecureRandom of the first named
 * algorithm, reseeded with 32 bytes of its own generateSeed output. It hashes those bytes with the
 * second named MessageDigest. It then passes the hex-decoded keyTable and that digest to
 * KeyCipher.encrypt. An unknown algorithm name surfaces as an unchecked RuntimeException.
 */
package app.nfc.card;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import util.HexCodec;

final class RandomKeyGenerator {

    private final String[] keyTable = {  "L87G3FB6C4",  "9I1EEGNIGE","L87G3FB6C4","J33M2A5C1E",
            "46M8LNDMIG","HC44643B7M","GK4E3GBF84", "86E3D26M80","726333NAM4","E64GEFN9KE", "6KM6A02466",
            "F1GDCJ0A5A","3BABNKCM9K","2FMF1HBM10","E64GEFN9KE","FL4AAM1AE6","1KAI3EALG4","3BABNKCM9K","EK8GJF33DC"};

    private KeyCipher cipher = new KeyCipher();

    byte[] generateKey(String algorithm1, String algorithm2) {

        byte SEED_LEN = 32;

        byte[] iv = new byte[SEED_LEN];

        try {

            SecureRandom sr = SecureRandom.getInstance(algorithm1);

            MessageDigest md = MessageDigest.getInstance(algorithm2);

            sr.setSeed(sr.generateSeed(SEED_LEN));

            sr.nextBytes(iv);

            md.update(iv);

            byte[] strongKey = md.digest();

            return cipher.encrypt(HexCodec.fromHexStrings(keyTable), strongKey);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
