/*
 * Reads events from one archive file in order and returns only those whose time falls in the given
 * span. read() decodes events from the buffer it inherits from ArchiveFileReader and calls
 * readBuffer() to load and decompress the next block whenever that buffer is empty. Both methods
 * share the eof flag: once it is set, any further call throws EOFException.
 */
package com.lanretro.archive;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamFileReader extends ArchiveFileReader {
    private static final Logger logger = LoggerFactory.getLogger(StreamFileReader.class);
    
    /**
     * An event held back for the next read() call, which returns it once and clears it before
     * scanning.
     */
    private Event next;

    public StreamFileReader(Path archiveHome, String filename, FieldTable table, TimeSpan span) throws FileNotFoundException {
        super(filename, archiveHome, table, span);
    }
    
    public Event read() throws IOException {
        if (eof)
            throw new EOFException();
        if(next != null) {
            Event event = next;
            next = null;
            return event;
        }
        // look for next event within time span
        int time = -1;
        Event event;
        do {
            // A block that fails to load is treated as the end of the file, so eof is set and null
            // is returned rather than an exception thrown.
            if(buffer.remaining() == 0 && readBuffer() < 0) {
                eof = true;
                return null;
            }
            event = Event.read(buffer, table, archiveHome);
            if (event != null) {
                time = event.getTimeInSec();
                // The first event at or after the exclusive span end stops the whole scan. With
                // span 100-200 and events at 90, 150 and 200, the event at 90 is skipped, 150 is
                // returned, and the next call ends at 200.
                if(time >= span.end()) {
                    eof = true;
                    return null;
                }
            } else {
                logger.warn("Detected corrupted file: {}", toString());
            }
        } while(time < span.start());

        return event;
    }
    
    private final int readBuffer() throws IOException {
        if (eof)
            throw new EOFException();

        // 12-byte block header
        compressed.clear().limit(BLOCK_HEADER_SIZE);
        int len = channel.read(compressed);
        if(len != BLOCK_HEADER_SIZE) {
            return -1;
        }
        compressed.rewind();
        compressed.position(4);
        // The size word is masked with BLOCK_SIZE_MASK and must lie between 1 and one less than
        // the buffer's capacity, otherwise the block is treated as the end.
        int size = compressed.getInt() & BLOCK_SIZE_MASK;
        if (size <= 0 || size >= compressed.capacity()) {
            // corrupted data
            return -1;
        }
        int start = compressed.getInt();
        if(start > span.end()) {
            return -1;
        }
        return decompress(size);
    }
}
