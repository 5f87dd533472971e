package fonttable;

import fontdata.ReadableData;
import fontdata.WritableData;

/**
 * Stand-in for sfntly's TableBasedTableBuilder: a builder for a table with no parsed model, so its
 * raw data is written back as it is.
 */
public abstract class SimpleTableBuilder extends Table.Builder {
    protected SimpleTableBuilder(TableHeader header, WritableData data) {
        super(header, data);
    }

    @Override
    protected void onDataSet() {
    }

    @Override
    protected int dataSizeToSerialize() {
        return readData() == null ? 0 : readData().length();
    }

    @Override
    protected boolean readyToSerialize() {
        return true;
    }

    @Override
    protected int serialize(WritableData data) {
        ReadableData source = readData();
        return source == null ? 0 : source.copyTo(data);
    }
}
