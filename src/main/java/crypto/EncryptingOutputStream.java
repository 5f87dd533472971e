/*
 * Encrypts everything written into a file through a CipherOutputStream, using the padded 2048-byte
 * cipher from CipherFactory. It counts the plaintext bytes so that close can record them in a
 * companion path + ".len" file, which DecryptingInputStream reads to learn the plaintext length.
 */
package crypto;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.CipherOutputStream;

public class EncryptingOutputStream extends OutputStream {
    FileOutputStream fileStream;
    private CipherOutputStream cipherStream;
    private int written = 0;
    private String path;

    @Override
    public void write(int i) throws IOException {
        // Bytes written one at a time do not add to written, so only array writes are reflected in
        // the .len file.
        this.cipherStream.write(i);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.cipherStream.write(buffer, offset, length);
        this.written += length;
    }

    public EncryptingOutputStream(String path) throws FileNotFoundException {
        this.path = path;
        this.fileStream = new FileOutputStream(path);
        this.cipherStream = new CipherOutputStream(this.fileStream, CipherFactory.getEncryptCipher(true).getCipher());
    }

    // Writes the plaintext length next to the file before closing the streams.
    @Override
    public void close() throws IOException {
        String lengthPath = this.path + ".len";
        FileOutputStream fileOutputStream = new FileOutputStream(lengthPath);
        // The count is written as decimal text with no line break, the form readLength parses.
        fileOutputStream.write(new Long(this.written).toString().getBytes());
        fileOutputStream.close();
        // Closing the cipher stream finishes the encryption by adding the final padded block, and
        // also closes fileStream.
        this.cipherStream.close();
        this.fileStream.close();
    }

    @Override
    public void flush() throws IOException {
        this.cipherStream.flush();
    }
}
