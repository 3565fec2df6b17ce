/*
 * Reads the value index written by ValueWriter. read seeks to the offset stored in a field, skips
 * the field ID, reads the term count and lets the field decode that many terms; dump instead walks
 * every block in sequence and decodes terms by the type derived from each block's ID.
 */
package com.lanretro.archive.idx;

import com.lanretro.archive.FieldID;

import java.io.IOException;

/**
 * Read a value index.
 */
public final class ValueReader extends IndexFileReader implements AutoCloseable {

    public ValueReader(String basename) throws IOException {
        super(basename + ValueIndex.FILE_EXT);
    }

    public final int read(Field field) throws IOException {
        final int offset = field.offset();
        // An offset outside the file, such as the -1 given to fields with no terms, reads nothing
        // and just returns the field's current size.
        if (offset >= 0 && offset < size()) {
            position(offset);
            getInt(); // field id
            final int size = getInt();
            for (int i = 0; i < size; ++i) {
                field.read(this);
            }
        }
        return field.size();
    }

    /**
     * Dumps value index to standard out.
     *
     * @throws IOException
     */
    public final void dump() throws IOException {
        System.out.println("pos: " + position());

        while (hasRemaining()) {
            final int id = getInt();
            final int size = getInt();
            for (int i = 0; i < size; ++i) {
                Term term = new Term(this, FieldID.type(id));
                System.out.printf("%6d %s%n", position(), term.dump());
            }
        }
    }


}
