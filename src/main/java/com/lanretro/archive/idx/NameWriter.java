package com.lanretro.archive.idx;

import com.lanretro.archive.FieldID;
import com.lanretro.archive.FieldTable;
import com.lanretro.archive.Version;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

final class NameWriter extends IndexFileWriter {
    /**
     * Constructs a name index writer with a name. The index file is created
     * or truncated and the version header is put into the buffer.
     * 
     * @param base
     *            a full path that maps to the archive server
     */
    NameWriter(String base) throws FileNotFoundException {
        super(base + NameIndex.FILE_EXT);
        // The header stays in the buffer and is written with the first entry that goes out.
        buffer.putInt(Version.number); // file format version
    }

    /*
     * File:
     * version (four bytes),
     * <timestamp, field table, name index entry>
     * Note: name index entry = short size, <short id, int offset>*
     */
    private final HashMap<FieldID, IndexedField> fields = new HashMap<>(1024);

    final IndexedField add(FieldID id) {
        // There is one IndexedField per field id, created on first use with the field code as its
        // id and kept across writes.
        return fields.computeIfAbsent(id, k -> new IndexedField(k.code()));
    }
    
    final Collection<IndexedField> fields() {
        return fields.values();
    }

    /**
     * Write index to the buffer for a timestamp
     * 
     * @param table - FNT to write index to this file
     * @param fields - a collection of fields for this timestamp
     * @param time - the timestamp the index is written for
     * @throws IOException
     */
    final void writeBuffer(FieldTable table, Collection<IndexedField> fields, int time) throws IOException {
        // The entry starts after the version header while the buffer still holds it.
        int start = buffer.position();
        this.buffer.putInt(time);
        int n = table.write(buffer); // FNT
        int position = buffer.position();
        // The count is known only after the fields are filtered, so it is written at this position
        // afterwards.
        this.buffer.putShort((short) 0); // place holder for number of fields
        int size = 0;
        for (IndexedField field : fields) {
            int offset = field.offset();
            // Only fields with a non-negative offset get a record. Ids and the count are written
            // as shorts.
            if (0 <= offset) {
                this.buffer.putShort((short) field.id());
                this.buffer.putInt(offset);
                size++;
            }
        }

        // write name entry only if it has fields or field table data
        if (0 < size || (0 < n)) {
            buffer.putShort(position, (short) size);
            // The whole buffer, with any header still held in it, is written in one call. An entry
            // that does not fit in the buffer fails with BufferOverflowException while it is being
            // filled.
            outs.write(buffer.array(), 0, buffer.position());
            start = 0;
        }
        
        // The buffer is cleared even when nothing was written, so the time and table bytes of an
        // empty entry are dropped; a version header that is not yet written stays.
        buffer.clear();
        buffer.position(start);
    }
}
