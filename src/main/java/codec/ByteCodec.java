/*
 * Encodes without line breaks, while decode uses DEFAULT, which also accepts input containing line
 * breaks.
 */
package codec;

import android.util.Base64;

/**
 * Text form of encrypted payloads: Base64 without line breaks.
 */
public abstract class ByteCodec {

    public static byte[] encode(byte[] bytes) {
        return Base64.encode(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] bytes) {
        return Base64.decode(bytes, Base64.DEFAULT);
    }
}
