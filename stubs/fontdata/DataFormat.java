package fontdata;

/**
 * Stand-in for sfntly's FontData: the sizes of the font file's field types.
 */
public final class DataFormat {
    private DataFormat() {
    }

    public enum FieldType {
        USHORT(2), ULONG(4);

        private final int size;

        FieldType(int size) {
            this.size = size;
        }

        public int byteSize() {
            return size;
        }
    }
}
