package fonttable;

import fontdata.ReadableData;
import fontdata.WritableData;

/**
 * Stand-in for sfntly's font table base (com.google.typography.font.sfntly.table.Table and its
 * Builder), which is not served: a table over its header and raw data, and the builder hooks that
 * app/font/table's tables fill in.
 */
public abstract class Table {
    protected final TableHeader header;
    protected final ReadableData data;

    protected Table(TableHeader header, ReadableData data) {
        this.header = header;
        this.data = data;
    }

    public abstract static class Builder {
        private final TableHeader header;
        private final WritableData data;
        private boolean modelChanged;

        protected Builder(TableHeader header, WritableData data) {
            this.header = header;
            this.data = data;
        }

        protected TableHeader header() {
            return header;
        }

        /** The data the builder was made with (null for a new table). */
        protected ReadableData readData() {
            return data;
        }

        /**
         * The flag is stored but never read here; in sfntly's builder, a changed model makes
         * build() serialize the model instead of reusing the data.
         */
        protected void setModelChanged(boolean changed) {
            modelChanged = changed;
        }

        protected abstract Table buildTable(ReadableData data);

        protected abstract void onDataSet();

        protected abstract int dataSizeToSerialize();

        protected abstract boolean readyToSerialize();

        protected abstract int serialize(WritableData data);
    }
}
