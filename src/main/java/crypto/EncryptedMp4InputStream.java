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
    private boolean headerEncrypted;
    private final long totalLength;
    private static String logTag = "Mp4EncryptedInputStream";
    private int position = 0;

    // The first chunk is served from the decrypted header; the rest is read from the file as stored.
    @Override
    public int read(byte[] bArr, int i, int i2) throws IOException {
        if (!this.headerEncrypted) {
            i2 = this.fileStream.read(bArr, i, i2);
            this.position += i2;
        } else if (this.position >= this.chunkSize || i2 + this.position > this.chunkSize) {
            if (this.position >= this.chunkSize || i2 + this.position <= this.chunkSize) {
                i2 = this.fileStream.read(bArr, i, i2);
                if (i2 > 0) {
                    this.position += i2;
                }
            } else {
                int headerBytes = this.chunkSize - this.position;
                System.arraycopy(this.header, this.position, bArr, i, headerBytes);
                int read = this.fileStream.read(bArr, i + headerBytes, i2 - headerBytes);
                i2 = read > 0 ? read + headerBytes : headerBytes;
                this.position += i2;
            }
        } else {
            System.arraycopy(this.header, this.position, bArr, i, i2);
            this.position += i2;
        }
        return i2;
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
            if (file.length() < ((long) this.chunkSize)) {
                this.headerEncrypted = false;
                this.totalLength = file.length();
                return;
            }
            this.totalLength = file.length() - 16;
            byte[] tempData = new byte[(this.chunkSize + 16)];
            if (this.fileStream.read(tempData, 0, this.chunkSize + 16) == -1) {
                throw new IOException();
            }
            this.header = this.cipher.decrypt(tempData);
        } catch (UnsupportedEncodingException e3) {
            LogHolder.getLogger().getLogger().logError(logTag + " Mp4EncryptedInputStream failed " + e3.getMessage());
            throw new IOException();
        }
    }

    @Override
    public int read(byte[] bArr) throws IOException {
        return read(bArr, 0, bArr.length);
    }

    @Override
    public int available() {
        return (int) (this.totalLength - ((long) this.position));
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

    @Override
    public long skip(long j) throws IOException {
        if (this.headerEncrypted) {
            if (this.position < this.chunkSize) {
                if (((long) this.position) + j < ((long) this.chunkSize)) {
                    this.position = (int) (((long) this.position) + j);
                    return j;
                }
                this.fileStream.skip(this.position + j - ((long) this.chunkSize));
                this.position = (int) (((long) this.position) + j);
                return j;
            }
            this.position = (int) (((long) this.position) + j);
            return this.fileStream.skip(j);
        }
        j = this.fileStream.skip(j);
        this.position = (int) (((long) this.position) + j);
        return j;
    }
}
