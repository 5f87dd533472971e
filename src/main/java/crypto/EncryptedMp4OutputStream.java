/*
 * Writes a file whose first chunkSize bytes are encrypted and whose remaining bytes are stored as
 * given, the layout EncryptedMp4InputStream reads. Bytes collect in buffer until the chunk is
 * full. Then the whole chunkSize + 16 buffer is encrypted without padding and written, so the file
 * gains 16 bytes, and later writes go straight to the file. An existing file past its first chunk
 * is appended to, while a shorter one is read back into buffer and overwritten.
 */
package crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

public class EncryptedMp4OutputStream extends OutputStream {
    private final AesCipher cipher;
    private final int chunkSize;
    private FileOutputStream fileStream;
    /**
     * The buffer is 16 bytes longer than the chunk; those tail bytes carry no data but are
     * encrypted with it, keeping the length a multiple of the AES block for the 2048 and 65536
     * chunk sizes.
     */
    private byte[] buffer;
    private static String logTag = "Mp4EncryptedOutputStream";
    /**
     * Plaintext bytes taken so far. When a longer existing file is continued, this starts at that
     * file's size, which only needs to be at least chunkSize for writes to go straight through.
     */
    private int written = 0;

    @Override
    public void write(int b) throws IOException {
        // Single-byte writes are rejected; callers must use the array form.
        throw new IOException();
    }

    // Buffers the first chunk and writes it encrypted once full; later bytes are written as they are.
    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        int start = this.written;
        int end = start + length;
        // The write stays inside the first chunk, so it is buffered and encrypted once the chunk
        // is exactly full.
        if (start < this.chunkSize && end <= this.chunkSize) {
            System.arraycopy(data, offset, this.buffer, start, length);
            this.written += length;
            if (this.written == this.chunkSize) {
                byte[] encrypted = this.cipher.encrypt(this.buffer);
                this.fileStream.write(encrypted);
            }
        } else if (start < this.chunkSize && end > this.chunkSize) {
            System.arraycopy(data, offset, this.buffer, start, this.chunkSize - start);
            this.written = this.chunkSize;
            byte[] encrypted = this.cipher.encrypt(this.buffer);
            this.fileStream.write(encrypted);
            if (end > this.chunkSize) {
                byte[] rest = Arrays.copyOfRange(data, offset + this.written - start, offset + length);
                this.fileStream.write(rest);
                this.written += rest.length;
            }
        } else {
            this.fileStream.write(data, offset, length);
            this.written += length;
        }
    }

    public EncryptedMp4OutputStream(String path) throws FileNotFoundException {
        File file = new File(path);
        if (Pattern.compile("(.*)(\\.ts|\\.mp3|\\.mp4|\\.emp4)", 2).matcher(path).find()) {
            this.cipher = CipherFactory.getDefaultEncryptCipher();
        } else {
            this.cipher = CipherFactory.getEncryptCipher(false);
        }
        this.chunkSize = this.cipher.getChunkSize();
        this.buffer = new byte[(this.chunkSize + 16)];
        boolean append = true;
        // A file shorter than one chunk holds unencrypted bytes from an earlier close, so they are
        // reloaded and the file is overwritten rather than appended to.
        if (file.exists() && file.length() > 0) {
            this.written = (int) file.length();
            if (file.length() < this.chunkSize) {
                this.written = readExisting(file, (int) file.length());
                append = false;
            }
        }
        this.fileStream = new FileOutputStream(path, append);
    }

    private int readExisting(File file, int length) throws FileNotFoundException {
        // Loops because one read may return fewer bytes than asked for, and returns the count
        // actually read, which is less if the file ends early. IOExceptions are rethrown as
        // FileNotFoundException to fit the constructor's signature.
        int off = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            while (off < length) {
                int n = in.read(this.buffer, off, length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return off;
    }

    // A first chunk that never filled up is written unencrypted.
    @Override
    public void close() throws IOException {
        // written equals chunkSize once the encrypted chunk has gone out, so nothing is written
        // twice.
        if (this.written < this.chunkSize) {
            byte[] firstChunk = Arrays.copyOfRange(this.buffer, 0, this.written);
            this.fileStream.write(firstChunk);
        }
        this.fileStream.close();
        this.written = 0;
    }

    @Override
    public void flush() throws IOException {
        this.fileStream.flush();
    }
}
