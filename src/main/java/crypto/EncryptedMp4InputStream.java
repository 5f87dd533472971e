/*
 * Reads a file written by EncryptedMp4OutputStream, in which only the first chunk is encrypted.
 * The constructor decrypts that chunk and its 16 extra bytes into header. Reads then return header
 * bytes up to chunkSize and pass the rest through from the file, whose position is already just
 * past the encrypted chunk. Files shorter than one chunk were stored unencrypted and pass through
 * unchanged. position tracks the plaintext offset and drives both read and skip.
 */
package crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.LogHolder;

public class EncryptedMp4InputStream extends InputStream {
    private final AesCipher cipher;
    private final int chunkSize;
    public FileInputStream fileStream;
    private byte[] header;
    /**
     * False when the file is shorter than one chunk, so every read goes straight to the file.
     */
    private boolean headerEncrypted;
    /**
     * Plaintext length: the file size minus the 16 extra bytes stored with the encrypted first
     * chunk.
     */
    private final long totalLength;
    private static String logTag = "Mp4EncryptedInputStream";
    /**
     * Plaintext offset of the next byte to return; values below chunkSize index into header.
     */
    private int position = 0;

    // The first chunk is served from the decrypted header; the rest is read from the file as stored.
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (!this.headerEncrypted) {
            length = this.fileStream.read(buffer, offset, length);
            this.position += length;
        } else if (this.position >= this.chunkSize || length + this.position > this.chunkSize) {
            // Given the outer test, this holds exactly when position has already passed the
            // header; otherwise the read starts in the header and runs past its end.
            if (this.position >= this.chunkSize || length + this.position <= this.chunkSize) {
                length = this.fileStream.read(buffer, offset, length);
                if (length > 0) {
                    this.position += length;
                }
            } else {
                // E.g. with chunkSize 2048, position 2000 and length 100, this copies 48 header
                // bytes, then asks the file for 52 more.
                int headerBytes = this.chunkSize - this.position;
                System.arraycopy(this.header, this.position, buffer, offset, headerBytes);
                int read = this.fileStream.read(buffer, offset + headerBytes, length - headerBytes);
                // At end of file, only the header bytes are counted.
                length = read > 0 ? read + headerBytes : headerBytes;
                this.position += length;
            }
        } else {
            // The read fits inside the header, so bytes are only copied and the file is not
            // touched.
            System.arraycopy(this.header, this.position, buffer, offset, length);
            this.position += length;
        }
        return length;
    }

    @Override
    public int read() {
        return 0;
    }

    public EncryptedMp4InputStream(File file, boolean isMp4) throws IOException {
        try {
            this.headerEncrypted = true;
            if (isMp4) {
                this.cipher = CipherFactory.getDefaultDecryptCipher();
            } else {
                this.cipher = CipherFactory.getDecryptCipher(false);
            }
            this.chunkSize = this.cipher.getChunkSize();
            this.fileStream = new FileInputStream(file);
            // A file shorter than one chunk means the writer never filled the first chunk, so it
            // was never encrypted.
            if (file.length() < this.chunkSize) {
                this.headerEncrypted = false;
                this.totalLength = file.length();
                return;
            }
            this.totalLength = file.length() - 16;
            // The encrypted first chunk occupies chunkSize + 16 bytes, the same buffer size
            // EncryptedMp4OutputStream encrypts.
            byte[] tempData = new byte[(this.chunkSize + 16)];
            if (this.fileStream.read(tempData, 0, this.chunkSize + 16) == -1) {
                throw new IOException();
            }
            this.header = this.cipher.decrypt(tempData);
        } catch (UnsupportedEncodingException e) {
            LogHolder.getLogger().getLogger().logError(logTag + " Mp4EncryptedInputStream failed " + e.getMessage());
            throw new IOException();
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int available() {
        // Remaining plaintext; e.g. a 100016-byte file after 2048 bytes have been read reports
        // 100000 - 2048 = 97952.
        return (int) (this.totalLength - this.position);
    }

    @Override
    public void close() throws IOException {
        this.fileStream.close();
        this.position = 0;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * A skip that stays inside the header only moves position. A skip that crosses the header end
     * moves the file by the overshoot; e.g. chunkSize 2048, position 2000 and n 100 skip 52 file
     * bytes.
     */
    @Override
    public long skip(long n) throws IOException {
        if (this.headerEncrypted) {
            if (this.position < this.chunkSize) {
                if (this.position + n < this.chunkSize) {
                    this.position = (int) (this.position + n);
                    return n;
                }
                this.fileStream.skip(this.position + n - this.chunkSize);
                this.position = (int) (this.position + n);
                return n;
            }
            this.position = (int) (this.position + n);
            return this.fileStream.skip(n);
        }
        n = this.fileStream.skip(n);
        this.position = (int) (this.position + n);
        return n;
    }
}
