/*
 * Wraps one javax.crypto Cipher in AES/CBC mode, with the key derived by PBKDF2 from a password
 * string, set at construction for either encryption or decryption. encrypt and decrypt push a
 * whole byte array through a CipherOutputStream or CipherInputStream and return the result.
 * Closing the stream finishes the cipher, which puts it back in its initialized state, so repeated
 * calls on one instance each start again from the same IV. The chunk size is only stored here and
 * reported back to the stream classes that size their data by it. With padding off, inputs must be
 * a multiple of the 16-byte AES block.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.LogHolder;

public class AesCipher {
    private final int bufferSize = 1024;
    private final int chunkSize;
    Cipher cipher = null;
    /**
     * PBKDF2 iteration count, and the length in bits of the derived key; 128 bits gives an AES-128
     * key.
     */
    private final int iterationCount = 512;
    private final int keySize = 128;
    /**
     * 16-byte IV used for every init; encryption and decryption must use the same bytes for CBC
     * data to round-trip.
     */
    byte[] iv = {1, 5, 18, 35, 68, 37, 86, 55, 40, 25, 26, 43, 44, 45, 46, 47};
    byte[] salt = null;
    private static String logTag = "Crypto";
    String password = null;
    boolean usePadding = false;

    /**
     * The password bytes double as the PBKDF2 salt, so the derived key depends only on inputKey.
     * initCipher runs right away and only logs its failures, so a constructed instance may hold a
     * null cipher.
     */
    public AesCipher(String inputKey, boolean forEncryption, int chunkSize, boolean usePadding) {
        System.currentTimeMillis();
        this.password = inputKey;
        this.salt = inputKey.getBytes();
        this.chunkSize = chunkSize;
        this.usePadding = usePadding;
        if (forEncryption) {
            initCipher(true);
        } else {
            initCipher(false);
        }
    }

    /**
     * Reads the whole input through the cipher in 1024-byte steps. Any exception while reading is
     * logged, and the bytes collected up to that point are returned instead of being thrown.
     */
    public byte[] decrypt(byte[] input) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        CipherInputStream cis = new CipherInputStream(bais, this.cipher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            while (true) {
                int read = cis.read(buffer);
                // read returns -1 at end of stream; 0 is treated as the end as well.
                if (read <= 0) {
                    break;
                }
                byte[] copy = new byte[read];
                for (int i = 0; i < read; i++) {
                    copy[i] = buffer[i];
                }
                baos.write(copy);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " deEncypt failed " + e.getMessage());
        }
        cis.close();
        baos.flush();
        byte[] decryptedBytes = baos.toByteArray();
        baos.close();
        return decryptedBytes;
    }

    /**
     * close triggers doFinal, which adds the padding block when padding is on, so toByteArray must
     * come after close for the final block to be included.
     */
    public byte[] encrypt(byte[] outputBytes) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CipherOutputStream cos = new CipherOutputStream(baos, this.cipher);
        cos.write(outputBytes);
        cos.flush();
        cos.close();
        byte[] encryptedBytes = baos.toByteArray();
        baos.close();
        return encryptedBytes;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }

    public Cipher getCipher() {
        return this.cipher;
    }

    // Derives an AES key from the password (salted with its own bytes) and sets up the cipher once.
    public void initCipher(boolean forEncryption) {
        try {
            // A cipher that is already set is left as it is, so calling initCipher again with the
            // other mode does not switch it.
            if (this.cipher != null) {
                return;
            }
            synchronized (this) {
                if (this.usePadding) {
                    this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                } else {
                    this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
                }
                Key tmp = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(this.password.toCharArray(), this.salt, this.iterationCount, this.keySize));
                Key secret = new SecretKeySpec(tmp.getEncoded(), "AES");
                if (forEncryption) {
                    // Mode 1 is Cipher.ENCRYPT_MODE and mode 2 is Cipher.DECRYPT_MODE.
                    this.cipher.init(1, secret, new IvParameterSpec(this.iv));
                } else {
                    this.cipher.init(2, secret, new IvParameterSpec(this.iv));
                }
            }
        } catch (InvalidAlgorithmParameterException e2) {
            LogHolder.getLogger().getLogger().logError(logTag + " setEncrypt failed " + e2.getMessage());
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " setEncypt failed " + e.getMessage());
        }
    }
}
