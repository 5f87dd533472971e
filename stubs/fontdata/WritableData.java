package fontdata;

/**
 * Stand-in for sfntly's WritableFontData: big-endian writes over a window of a byte array.
 */
public class WritableData extends ReadableData {
    public WritableData(int size) {
        super(new byte[size]);
    }

    private WritableData(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    /** Writes the low 16 bits of value at index; returns the bytes written. */
    public int writeUShort(int index, int value) {
        bytes[offset + index] = (byte) (value >> 8);
        bytes[offset + index + 1] = (byte) value;
        return 2;
    }

    /** Writes value as 4 bytes at index; returns the bytes written. */
    public int writeULong(int index, int value) {
        writeUShort(index, value >>> 16);
        writeUShort(index + 2, value);
        return 4;
    }

    /** The data from index to the end, sharing this data's bytes. */
    public WritableData slice(int index) {
        return new WritableData(bytes, offset + index, length - index);
    }
}
