package fontcore;

/**
 * Stand-in for sfntly's FontHeaderTable ('head'): only its index-to-location format, which says
 * whether 'loca' offsets are stored as halved 16-bit values or as 32-bit values.
 */
public final class HeaderTable {
    private HeaderTable() {
    }

    public enum OffsetFormat {
        shortOffset, longOffset
    }
}
