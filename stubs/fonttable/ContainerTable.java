package fonttable;

import fontdata.ReadableData;
import fontdata.WritableData;

/**
 * Stand-in for sfntly's SubTableContainerTable: a table made of sub-tables, with its Builder.
 */
public abstract class ContainerTable extends Table {
    protected ContainerTable(TableHeader header, ReadableData data) {
        super(header, data);
    }

    public abstract static class Builder extends Table.Builder {
        protected Builder(TableHeader header, WritableData data) {
            super(header, data);
        }
    }
}
