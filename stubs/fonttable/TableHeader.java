package fonttable;

/**
 * Stand-in for sfntly's table Header: the tag of a font table.
 */
public final class TableHeader {
    private final int tag;

    public TableHeader(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }
}
