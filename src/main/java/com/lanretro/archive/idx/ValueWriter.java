/*
 * Writes each field's terms as one block of field ID, term count and encoded terms, and stores the
 * block's file offset in the field for ValueReader. filePosition tracks the file offset of the
 * buffer's current position across chunked writes, so it must be updated by exactly the bytes each
 * block adds.
 */
package com.lanretro.archive.idx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

/**
 * File writer for the value index.
 */
public final class ValueWriter extends IndexFileWriter {
    private int filePosition;

    ValueWriter(String basename) throws FileNotFoundException {
        // Double capacity lets a term run past BUFFER_SIZE before the chunk is written out.
        super(basename + ValueIndex.FILE_EXT, 2 * BUFFER_SIZE);
    }

    final void write(IndexedField field) throws IOException {
        final Collection<Term> terms = field.getTerms();
        final int size = terms.size();
        if (size > 0) {
            int start = buffer.position();
            field.offset(filePosition);
            buffer.putInt(field.id());
            buffer.putInt(size);
            for (Term t : terms) {
                t.write(buffer);
                int pos = buffer.position();
                // write out full 64 KiB chunks and keep the remainder in the buffer
                if (pos >= BUFFER_SIZE) {
                    // Only the block's bytes in this chunk are counted; e.g. start 1000 adds
                    // BUFFER_SIZE - 1000, the overflow is moved to the front, and start becomes 0.
                    filePosition += BUFFER_SIZE - start;
                    start = 0;
                    outs.write(buffer.array(), 0, BUFFER_SIZE);
                    if (pos > BUFFER_SIZE) {
                        buffer.limit(pos).position(BUFFER_SIZE);
                        buffer.compact();
                    } else {
                        buffer.clear();
                    }
                }
            }
            filePosition += buffer.position() - start;
        } else {
            // A field with no terms gets offset -1 and no block is written.
            field.offset(-1);
        }
    }

    @Override
    final void writeBuffer() throws IOException {
        final int len = buffer.position();
        outs.write(buffer.array(), 0, len);
        buffer.clear();
    }

}
