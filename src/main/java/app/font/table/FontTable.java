/*
 * Wraps a font table's raw bytes as a Table subtype, with a builder whose create method makes it
 * over a header and writable data; the inherited build path hands buildTable the readable data,
 * which is paired with the builder's header.
 */
package app.font.table;

import fontdata.ReadableData;
import fontdata.WritableData;

import fonttable.SimpleTableBuilder;
import fonttable.Table;
import fonttable.TableHeader;

/**
 * Holds no fields of its own; every read goes through Table over the header and the raw data.
 */
public final class FontTable extends Table
{

    protected FontTable( TableHeader header, ReadableData data )
    {
        super( header, data );
    }

    public static class FontTableBuilder extends SimpleTableBuilder
    {
        protected FontTableBuilder( TableHeader header,
                                         WritableData data )
        {
            super( header, data);
        }

        public static FontTableBuilder create( TableHeader header,
                                                                WritableData data )
        {
            return new FontTableBuilder( header, data );
        }

        @Override
        protected FontTable buildTable( ReadableData data )
        {
            // Passes header() so the built table carries the same header the builder was created
            // with.
            return new FontTable( header(), data );
        }
    }
}
