/*
 * Base for readers that handle one block at a time: decompress reads the given number of stored
 * bytes into compressed and inflates them into buffer. Afterwards buffer holds the block's plain
 * event data from position zero to its limit.
 */
package com.lanretro.archive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Base class for reading events in a file.
 *
 */
public class ArchiveFileReader extends ArchiveFile {
    protected final Path archiveHome;
    protected final FieldTable table;
    protected final TimeSpan span;
    /**
     * true selects raw deflate data with no zlib header, matching the nowrap Deflater the writer
     * uses.
     */
    private final Inflater decompresser = new Inflater(true);
    protected boolean eof;

    ArchiveFileReader(String filename, Path archiveHome, FieldTable table, TimeSpan span)
        throws FileNotFoundException
    {
        super(filename);
        this.archiveHome = archiveHome;
        this.table = table;
        this.span = span;
        // Position equals limit, so the buffer shows nothing remaining until the first block is
        // decompressed.
        buffer.position(buffer.limit());        // start empty
    }

    int decompress(int size) throws IOException {
        compressed.clear().limit(size);
        int len = channel.read(compressed);
        if (len == size) {
            decompresser.reset();
            decompresser.setInput(compressed.array(), 0, size);
            try {
                len = decompresser.inflate(buffer.array(), 0, BUFFER_SIZE);
            } catch (DataFormatException ex) {
                throw new InvalidArchiveFile("Read error, corrupted file: " + toString());
            }
            buffer.clear().limit(len);
            return len;
        }
        // A short read returns -1 and leaves buffer unchanged.
        return -1;
    }
}
