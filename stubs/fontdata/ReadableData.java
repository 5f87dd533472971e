package fontdata;

/**
 * Stand-in for sfntly's ReadableFontData: big-endian reads over a window of a byte array.
 */
public class ReadableData {
    protected final byte[] bytes;
    protected final int offset;
    protected final int length;

    public ReadableData(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    protected ReadableData(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    public int length() {
        return length;
    }

    public int readUShort(int index) {
        return (bytes[offset + index] & 0xff) << 8 | bytes[offset + index + 1] & 0xff;
    }

    /**
     * This returns an int, so values of 2^31 and above come out negative; sfntly's readULong
     * returns a long.
     */
    public int readULong(int index) {
        return readUShort(index) << 16 | readUShort(index + 2);
    }

    /** Copies this data to the start of the target and returns the bytes copied. */
    public int copyTo(WritableData target) {
        System.arraycopy(bytes, offset, target.bytes, target.offset, length);
        return length;
    }
}
