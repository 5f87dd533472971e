/*
 * Defines a container table and its builder, where the builder keeps an entries list as its
 * editable model. Setting new data drops that list and marks the model unchanged. The builder
 * reports itself ready to serialize only once the list is non-null, and sizes and writes zero
 * bytes when the list is empty.
 */
package app.font.table;

import java.util.Iterator;
import java.util.List;

import fontdata.ReadableData;
import fontdata.WritableData;

import fonttable.ContainerTable;
import fonttable.TableHeader;

public final class GlyphListTable extends ContainerTable
{
    private GlyphListTable( TableHeader header, ReadableData data )
    {
        super( header, data );
    }

    public static class GlyphListTableBuilder extends ContainerTable.Builder
    {
        /**
         * Null until set; onDataSet resets it to null, which keeps readyToSerialize false.
         */
        private List<?> entries;

        protected GlyphListTableBuilder( TableHeader header, WritableData data )
        {
            super( header, data);
        }


        public static GlyphListTableBuilder create( TableHeader header, WritableData data )
        {
            return new GlyphListTableBuilder( header, data );
        }

        @Override
        protected GlyphListTable buildTable( ReadableData data )
        {
            return new GlyphListTable( header(), data );
        }

        @Override
        protected void onDataSet()
        {
            entries = null;
            // Clearing the changed flag together with the list means freshly set data is not
            // treated as edited.
            super.setModelChanged( false );
        }

        @Override
        protected int dataSizeToSerialize()
        {
            // A null or empty list yields size 0, matching the 0 bytes serialize reports for an
            // empty list.
            if ( entries != null && entries.size() != 0 )
            {
                Iterator<?> iterator = entries.iterator();
                if ( iterator.hasNext() )
                {
                    // The entry type is not available, so any entry makes this fail.
                    java.util.Objects.requireNonNull( iterator.next() );
                    throw null;
                }
            }
            return 0;
        }

        @Override
        protected boolean readyToSerialize()
        {
            return entries != null;
        }

        @Override
        protected int serialize( WritableData data )
        {
            Iterator<?> iterator = entries.iterator();
            if ( iterator.hasNext() )
            {
                // The entry type is not available, so any entry makes this fail.
                java.util.Objects.requireNonNull( iterator.next() );
                data.slice( 0 );
                throw null;
            }
            return 0;
        }

    }
}
