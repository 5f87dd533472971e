package app.font.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import fontcore.HeaderTable;

import fontdata.DataFormat;
import fontdata.ReadableData;
import fontdata.WritableData;

import fonttable.Table;
import fonttable.TableHeader;

/**
 * Provides access to the 'loca' table.
 */
public final class LocaTable extends Table
{
    private HeaderTable.OffsetFormat offsetFormat;
    /**
     * Highest index glyphOffset accepts. The table holds glyphCount + 1 offsets, and the last one
     * marks the end of the final glyph.
     */
    private int glyphCount;

    /**
     * Instantiates and initializes a new LocaTable instance.
     *
     * @param header the table's header
     * @param data the file data
     * @param offsetFormat indicates the way nodeOffsets are encoded in the 'loca' table
     * @param glyphCount the number of glyphs in the font
     */
    private LocaTable( TableHeader header, ReadableData data, HeaderTable.OffsetFormat offsetFormat, int glyphCount )
    {
        super( header, data );

        this.offsetFormat = offsetFormat;
        this.glyphCount = glyphCount;
    }

    /**
     * Returns the offset into the 'glyf' table at which the data of the indexed glyph starts.
     *
     * @param glyphIndex the index of the glyph to retrieve
     * @return the offset into the 'glyf' table for the indexed glyph
     * @throws IndexOutOfBoundsException if the index is greater than the number of glyphs in this font
     */
    public int glyphOffset( int glyphIndex )
    {
        // An index equal to glyphCount is allowed, because it reads the trailing end offset.
        if ( glyphIndex > glyphCount )
            throw new IndexOutOfBoundsException();

        // Where an entry sits depends on its width: index 3 starts at byte 6 in short format and
        // at byte 12 in long format.
        if ( offsetFormat == HeaderTable.OffsetFormat.shortOffset )
        {
            // Actual glyph offsets are stored as values divided by 2, so must multiple by 2
            // to convert to file data offsets
            return data.readUShort( glyphIndex * DataFormat.FieldType.USHORT.byteSize() ) * 2;
        } else
        {
            return data.readULong( glyphIndex * DataFormat.FieldType.ULONG.byteSize() );
        }
    }

    /**
     * Returns an iterator over the list of glyph nodeOffsets contained in this 'loca' table. This
     * list provides the font data nodeOffsets from the beginning of the 'glyf' table where each glyph's
     * data is located. Indices into this list correspond to the GlyphID contained in the 'glyf'
     * table and elsewhere.
     *
     * @return an Iterator of Integers
     */
    Iterator iterator()
    {
        return new LocaOffsetIterator();
    }

    /**
     * Internal implementation of iterator used to
     * step through the glyph offsets contained in this 'loca' table.
     */
    private final class LocaOffsetIterator implements Iterator
    {
        /**
         * Starts at 0 and runs through glyphCount inclusive, yielding glyphCount + 1 offsets.
         */
        int i;

        @Override
        public boolean hasNext()
        {
            return ( i <= glyphCount );
        }

        @Override
        public Integer next()
        {
            return glyphOffset( i++ );
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class LocaTableBuilder extends Table.Builder
    {
        private HeaderTable.OffsetFormat offsetFormat;
        private List<Integer> entries;
        private int numGlyphs;

        /**
         * Defaults to long offsets. numGlyphs stays -1 until setNumGlyphs is called, and parsing
         * existing data requires it to be set.
         */
        private LocaTableBuilder( TableHeader header, WritableData data )
        {
            super( header, data);
            this.offsetFormat = HeaderTable.OffsetFormat.longOffset;
            this.numGlyphs = -1;
        }

        /**
         * Empties the list in place. With clearEntries true it also drops the list, so
         * readyToSerialize reports false. Either way the model counts as unchanged.
         */
        private void reset( boolean clearEntries )
        {
            if ( entries != null )
                entries.clear();

            if ( clearEntries )
                entries = null;

            super.setModelChanged( false );
        }

        public static LocaTableBuilder create( TableHeader header,
                                                                 WritableData data )
        {
            return new LocaTableBuilder( header, data );
        }

        @Override
        protected LocaTable buildTable( ReadableData data )
        {
            return new LocaTable( header(), data, offsetFormat, numGlyphs );
        }

        /**
         * Parses the incoming data at once, so setNumGlyphs and setOffsetFormat must already match
         * that data.
         */
        @Override
        protected void onDataSet()
        {
            buildEntries( readData() );
        }

        /**
         * Example: 11 entries take 44 bytes in long format and 22 in short format.
         */
        @Override
        protected int dataSizeToSerialize()
        {
            if ( entries == null )
                return 0;

            int bytesPerOffset = offsetFormat == HeaderTable.OffsetFormat.longOffset ?
                    DataFormat.FieldType.ULONG.byteSize() : DataFormat.FieldType.USHORT.byteSize();
            return entries.size() * bytesPerOffset;
        }

        @Override
        protected boolean readyToSerialize()
        {
            return entries != null;
        }

        /**
         * Short format stores each offset halved, so an odd offset loses its low bit. The position
         * advances by the byte count each write returns.
         */
        @Override
        protected int serialize( WritableData data )
        {
            int offset = 0;
            for ( int nextOffset : entries )
            {
                offset += offsetFormat == HeaderTable.OffsetFormat.longOffset ?
                        data.writeULong( offset, nextOffset ) :
                        data.writeUShort( offset, nextOffset / 2 );
            }

            // Update the glyph count for the parsing of the data.
            numGlyphs = entries.size() - 1;

            return offset;
        }

        /**
         * reset(false) keeps the existing list object and only empties it. Null data leaves an
         * empty list, which readyToSerialize accepts and which serializes to zero bytes.
         */
        private void buildEntries( ReadableData data )
        {
            reset( false );

            if ( entries == null )
                entries = new ArrayList<Integer>();

            if ( data != null )
            {
                // Reached with the builder default of -1 when setNumGlyphs was never called.
                if ( numGlyphs < 0 )
                    throw new IllegalStateException(
                            "numglyphs not set on LocaTable Builder." );


                // Reads through a temporary LocaTable, so the builder gets the same format
                // handling and bounds as the finished table.
                LocaTable loca = new LocaTable( header(), data,
                                                                offsetFormat, numGlyphs );
                for ( Iterator iterator = loca.iterator();
                      iterator.hasNext(); )
                {
                    entries.add( (Integer)iterator.next() );
                }
            }
        }

        /**
         * Takes effect at the next data set, serialize or build; entries already read are not
         * converted.
         */
        public void setOffsetFormat( HeaderTable.OffsetFormat offsetFormat )
        {
            this.offsetFormat = offsetFormat;
        }

        public void setNumGlyphs( int numGlyphs )
        {
            this.numGlyphs = numGlyphs;
        }
    }
}
