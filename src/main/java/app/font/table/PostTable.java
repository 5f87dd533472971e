/*
 * Wraps a table's raw bytes in a Table subtype and provides a SimpleTableBuilder subclass; create
 * makes a builder from a header and writable data, and buildTable attaches that builder's header
 * to the readable data the base builder supplies.
 */
package app.font.table;

import fontdata.ReadableData;
import fontdata.WritableData;

import fonttable.SimpleTableBuilder;
import fonttable.Table;
import fonttable.TableHeader;

/**
 * Has no parsed fields; access to the raw table bytes comes from Table.
 */
public final class PostTable extends Table
{

    protected PostTable( TableHeader header, ReadableData data )
    {
        super( header, data );
    }

    public static class PostTableBuilder extends SimpleTableBuilder
    {
        protected PostTableBuilder( TableHeader header,
                                         WritableData data )
        {
            super( header, data);
        }

        public static PostTableBuilder create( TableHeader header,
                                                                WritableData data )
        {
            return new PostTableBuilder( header, data );
        }

        @Override
        protected PostTable buildTable( ReadableData data )
        {
            // Passes header() so the table and its builder share one header.
            return new PostTable( header(), data );
        }
    }
}
