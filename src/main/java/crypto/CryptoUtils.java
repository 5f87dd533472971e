/*
 * Convenience helpers over AesCipher and CipherFactory. They provide one-shot padded encryption
 * and decryption of byte arrays and strings under a caller-given key, and copy a plain file into
 * the encrypting stream chosen by the destination path. They also produce hex-encoded random
 * values and choose which stored key CipherFactory uses. Strings are encrypted to bytes and then
 * passed through ByteCodec.encode, and decryptString reverses both steps. Byte-level errors are
 * logged and returned as null or false rather than thrown.
 */
package crypto;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import app.LogHolder;
import codec.ByteCodec;

public abstract class CryptoUtils {
    private static String defaultKey = "YOUR_APP_KEY";
    private static String defaultSalt = "YOUR_APP_SALT";
    private static String logTag = "CryptoUtils";

    /**
     * Builds a new padded decrypting cipher on every call; chunkSize is only stored in it.
     */
    public static byte[] decryptBytes(String key, int chunkSize, byte[] encryptedBytes) {
        try {
            return new AesCipher(key, false, chunkSize, true).decrypt(encryptedBytes);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " Decrypt byte failed " + e.getMessage());
            return null;
        }
    }

    public static String decryptString(String key, int chunkSize, String encryptedString) {
        // Uses the platform default charset for both the encoded input and the decrypted text,
        // matching encryptString.
        return new String(decryptBytes(key, chunkSize, ByteCodec.decode(encryptedString.getBytes())));
    }

    public static byte[] encryptBytes(String key, int chunkSize, byte[] inputBytes) {
        try {
            return new AesCipher(key, true, chunkSize, true).encrypt(inputBytes);
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " Encrypt bytes failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Source bytes are read as they are and written through whichever stream CipherFactory picks
     * for destinationPath. A destination path with no matching stream returns false before the
     * source is opened.
     */
    public static boolean copyFile(String sourcePath, String destinationPath) {
        int byteCount;
        try {
            OutputStream outputStream = CipherFactory.openOutputStream(destinationPath);
            if (outputStream == null) {
                return false;
            }
            FileInputStream fileInputStream = new FileInputStream(sourcePath);
            byte[] tempBuffer = new byte[1024];
            while (true) {
                byteCount = fileInputStream.read(tempBuffer, 0, 1024);
                if (byteCount <= 0) {
                    break;
                }
                outputStream.write(tempBuffer, 0, byteCount);
                outputStream.flush();
            }
            // Closing the output stream finishes the encryption; for EncryptingOutputStream this
            // also writes the .len file.
            outputStream.close();
            fileInputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String encryptString(String key, int chunkSize, String inputString) {
        return new String(ByteCodec.encode(encryptBytes(key, chunkSize, inputString.getBytes())));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // Masking with 255 maps the signed byte to 0..255, so byte -1 prints as ff rather than
            // as a negative value.
            hexString.append(String.format("%02x", Integer.valueOf(bytes[i] & 255)));
        }
        return hexString.toString();
    }

    /**
     * length counts random bytes, so the result has twice as many hex digits; randomHex(8) gives
     * 16.
     */
    public static String randomHex(int length) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return toHex(bytes);
    }

    /**
     * 64 random bytes, returned as 128 hex characters.
     */
    public static String randomKey() {
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[64];
        random.nextBytes(key);
        return toHex(key);
    }

    public static String getKey() {
        return defaultKey;
    }

    public static String getSalt() {
        return defaultSalt;
    }

    /**
     * For "content", the stored content key and algorithm are made active again through setKeys;
     * any other type switches to the key returned by getKey, filed under "app".
     */
    public static void initKey(String type) {
        if (type.equals("content")) {
            CipherFactory.setKeys((String) CipherFactory.settings.get("content"), (String) CipherFactory.settings.get("algo"), "content");
        } else {
            CipherFactory.setKey(getKey(), "app");
        }
    }
}
