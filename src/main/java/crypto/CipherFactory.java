/*
 * Holds the process-wide key and settings used to build AesCipher instances, and picks which
 * encrypting or decrypting stream class handles a file based on its path. Key state is static, so
 * setKey or setKeys must run before any cipher or stream is created. Until then the create methods
 * return null, and stream constructors that call getCipher on that result fail with a
 * NullPointerException. Media paths map to the first-chunk EncryptedMp4 streams, text and document
 * paths map to the whole-file streams with a companion length file, and any other path gets null.
 */
package crypto;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.FileUtils;
import app.LogHolder;
import app.config.AppConfig;

public abstract class CipherFactory {
    static String key;
    static String algorithm;
    /**
     * Maps key type names to keys, plus "algo" for the algorithm; CryptoUtils.initKey reads the
     * "content" and "algo" entries back.
     */
    public static HashMap settings = new HashMap();
    private static String logTag = "CryptoFactory";

    public static AesCipher getDecryptCipher(boolean padding) {
        // The 2048-byte chunk size is the one the EncryptedMp4 streams use for non-media files.
        return createDecryptCipher(2048, padding);
    }

    public static AesCipher getEncryptCipher(boolean padding) {
        return createEncryptCipher(2048, padding);
    }

    /**
     * Any non-null key is accepted here, while the encrypt side also requires a non-zero length.
     * AesCipher logs its own key-setup failures, so a returned instance may still hold a null
     * cipher.
     */
    public static AesCipher createDecryptCipher(int chunkSize, boolean padding) {
        if (key != null) {
            synchronized (CipherFactory.class) {
                try {
                    return new AesCipher(key, false, chunkSize, padding);
                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError(logTag + " getDecryptCrypto failed " + e.getMessage());
                }
            }
        }
        return null;
    }

    public static AesCipher createEncryptCipher(int chunkSize, boolean padding) {
        if (CipherFactory.key != null && CipherFactory.key.length() > 0) {
            synchronized (CipherFactory.class) {
                try {
                    return new AesCipher(key, true, chunkSize, padding);
                } catch (Exception e) {
                    LogHolder.getLogger().getLogger().logError(logTag + " getEncryptCrypto failed " + e.getMessage());
                }
            }
        }
        return null;
    }

    // Media files use chunk-encrypted streams; text-like files use a fully encrypted stream with a ".len" length file.
    public static InputStream openInputStream(String inputPath, String outputPath) {
        File lengthFile;
        try {
            // Flag 2 is Pattern.CASE_INSENSITIVE. The configured medialist pattern is checked
            // first; within it, .ts, .mp3, .mp4 and .emp4 paths use the 65536-byte default cipher,
            // and all other matches use the 2048-byte one.
            if (Pattern.compile(AppConfig.getInstance().getValue("medialist"), 2).matcher(inputPath).find()) {
                if (Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", 2).matcher(inputPath).find()) {
                    return new EncryptedMp4InputStream(new File(outputPath), true);
                } else {
                    return new EncryptedMp4InputStream(new File(outputPath), false);
                }
            } else if (Pattern.compile("(.*)(\\.m3u8|\\.quiz|\\.pdf|\\.toc|\\.txt|\\.page|\\.json|\\.css|\\.html|\\.js|\\.cid|\\.zip)", 2).matcher(inputPath).find()) {
                if (Boolean.parseBoolean(AppConfig.getInstance().getValue("PATH_ENCODE"))) {
                    // Paths containing sdcardmaker take their length file from beside outputPath
                    // instead of inputPath.
                    if (inputPath.contains("sdcardmaker")) {
                        inputPath = FileUtils.encodePathForFile(outputPath + ".len");
                    } else {
                        inputPath = FileUtils.encodePathForFile(inputPath + ".len");
                    }
                    lengthFile = FileUtils.resolveFile(inputPath);
                    if (lengthFile.exists()) {
                        inputPath = lengthFile.getAbsolutePath();
                    }
                } else {
                    if (inputPath.contains("sdcardmaker")) {
                        inputPath = outputPath + ".len";
                    } else {
                        inputPath = new File(inputPath).getAbsolutePath() + ".len";
                    }
                    lengthFile = FileUtils.resolveFile(inputPath);
                    if (lengthFile.exists()) {
                        inputPath = lengthFile.getAbsolutePath();
                    }
                }
                // Failures while opening either file or parsing the length are caught below and
                // reported as null.
                return new DecryptingInputStream(new File(outputPath), new File(inputPath));
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " getEncrypted Inputstream failed " + e.getMessage());
        }
        // Reached after any exception, and for paths matching neither pattern.
        return null;
    }

    public static OutputStream openOutputStream(String file) {
        try {
            // The output side checks only extensions, not medialist. It also sends .png, .jpeg and
            // .jpg to the first-chunk stream, and sends .lic, but not .zip, to the whole-file
            // stream.
            if (Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4|\\.png|\\.jpeg|\\.jpg)", 2).matcher(file).find()) {
                return new EncryptedMp4OutputStream(file);
            } else if (Pattern.compile("(.*)(\\.m3u8|\\.quiz|\\.pdf|\\.toc|\\.txt|\\.page|\\.json|\\.css|\\.html|\\.js|\\.cid|\\.lic)", 2).matcher(file).find()) {
                return new EncryptingOutputStream(file);
            }
        } catch (Exception e) {
            LogHolder.getLogger().getLogger().logError(logTag + " getDecryptCrypted InputStream " + e.getMessage());
        }
        return null;
    }

    public static AesCipher getDefaultDecryptCipher() {
        // The 65536-byte chunk without padding is the setting the streams use for .ts, .mp3, .mp4
        // and .emp4 files.
        return createDecryptCipher(65536, false);
    }

    public static AesCipher getDefaultEncryptCipher() {
        return createEncryptCipher(65536, false);
    }

    /**
     * Replaces the active key and records it under type; algorithm is left unchanged.
     */
    public static void setKey(String inKey, String type) {
        key = inKey;
        settings.put(type, inKey);
    }

    /**
     * type is stored both as the algorithm and under "algo", while the key is filed under type2.
     */
    public static void setKeys(String inKey, String type, String type2) {
        key = inKey;
        algorithm = type;
        settings.put(type2, inKey);
        settings.put("algo", type);
    }

    public static boolean isKeySet() {
        return key != null;
    }

    /**
     * Clears all key state; the create methods then return null until a key is set again.
     */
    public static void reset() {
        key = null;
        algorithm = null;
        settings.clear();
    }
}
