/*
 * Decrypts a file written by EncryptingOutputStream, reading it through a CipherInputStream built
 * on the padded 2048-byte decrypt cipher from CipherFactory. The plaintext length comes either
 * from the companion length file or from a constructor argument. The reads and skip count it down,
 * so available reports the bytes still expected. A key must be set in CipherFactory before
 * construction.
 */
package crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

import app.FileUtils;

public class DecryptingInputStream extends InputStream {
    private CipherInputStream cipherStream;
    private InputStream source;
    /**
     * Plaintext bytes not yet returned. It is reduced only while positive, so with 5 left a read
     * of 8 leaves -3, and it stays there.
     */
    private int remaining = 0;

    public DecryptingInputStream(File file, File lengthFile) throws FileNotFoundException {
        this.source = new FileInputStream(file);
        this.remaining = readLength(lengthFile);
        this.cipherStream = new CipherInputStream(this.source, CipherFactory.getDecryptCipher(true).getCipher());
    }

    @Override
    public int read() {
        return 0;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int read = this.cipherStream.read(buffer);
        if (read > 0 && this.remaining > 0) {
            this.remaining -= read;
        }
        return read;
    }

    @Override
    public int read(byte[] bArr, int i, int length) throws IOException {
        int read = this.cipherStream.read(bArr, i, length);
        if (read > 0 && this.remaining > 0) {
            this.remaining -= read;
        }
        return read;
    }

    /**
     * Wraps an encrypted stream that is already open, with a plaintext length the caller already
     * knows, instead of reading the length from a file.
     */
    public DecryptingInputStream(InputStream inputStream, int i) {
        this.source = inputStream;
        this.remaining = i;
        this.cipherStream = new CipherInputStream(this.source, CipherFactory.getDecryptCipher(true).getCipher());
    }

    // The length file holds the plaintext size as decimal text.
    public static int readLength(File file) {
        // Line breaks are stripped before parsing, so a file holding "1234\n" gives 1234; any
        // other extra characters cause a NumberFormatException.
        return Integer.valueOf(FileUtils.readFileToString(file.getAbsolutePath()).replace("\n", "").replace("\r", ""));
    }

    @Override
    public int available() {
        return this.remaining;
    }

    @Override
    public void close() throws IOException {
        try {
            // Closing the cipher stream also closes the underlying source; if that throws, the
            // error is printed and the source is closed directly.
            if (!(this.cipherStream == null)) {
                this.cipherStream.close();
                this.cipherStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.source != null) {
            this.source.close();
            this.source = null;
        }
    }

    @Override
    public boolean markSupported() {
        return this.cipherStream.markSupported();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips by decrypting into a scratch buffer, because the cipher stream must see every byte
        // in order; a read returning -1 ends the loop.
        byte[] skipped = new byte[1024];
        int count = 0;
        int total = 0;
        while (count != -1 && n > 0) {
            count = this.cipherStream.read(skipped, 0, (int) Math.min(n, skipped.length));
            if (count > 0) {
                total += count;
            }
            n -= count;
        }
        if (total > 0 && this.remaining > 0) {
            this.remaining -= total;
        }
        return total;
    }
}
