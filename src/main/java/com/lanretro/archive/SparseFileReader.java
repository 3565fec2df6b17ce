/*
 * Reads selected blocks of one compressed archive file in forward order, using a bitmap of block
 * numbers to choose which blocks to decompress. init() positions the channel and copies the
 * bitmap. read() then pulls events block by block through readBuffer(), dropping events before
 * span.start and stopping at the first event at or after span.end. readBlockBuffer() seeks
 * straight to one block by uid, and readEvent() takes the next event already buffered.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.BitArray;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SparseFileReader extends ArchiveFileReader {
    private static final Logger logger = LoggerFactory.getLogger(SparseFileReader.class);

    private BitArray bitmap;
    private int block;

    public SparseFileReader(Path archiveHome, String filename, FieldTable table, TimeSpan span) throws FileNotFoundException {
        super(filename, archiveHome, table, span);
    }

    public Event read() throws IOException {
        if (eof) {
            throw new EOFException();
        }

        Event event;
        int time = -1;

        do {
            if (buffer.remaining() == 0) {
                if (readBuffer() < 0) {
                    eof = true;
                    return null;
                }
            }
            event = Event.read(buffer, table, archiveHome);

            if (event != null) {
                time = event.getTimeInSec();

                if (time >= span.end()) {
                    eof = true;
                    return null;
                }
            } else {
                logger.warn("Detected corrupted file: " + toString());
            }
        } while (time < span.start());

        return event;
    }

    public final Event readEvent() {
    	Event event = null;
        if (buffer.remaining() > 0) {
            event = Event.read(buffer, table, archiveHome);
            if (event == null) {
                eof = true;
            }
        }

        return event;
    }

    public final boolean init(int pos, BitArray bitmap) throws IOException {
        int first = bitmap.first();
        if (first >= 0) {
            eof = false;
            channel.position(pos);
            // block starts one below the first set bit because readBuffer() increments it before
            // testing. The bitmap is copied because readBuffer() clears bits as blocks are read.
            block = first - 1;
            this.bitmap = bitmap.copy();
            return true;
        }

        return false;
    }

    private final int readBuffer() throws IOException {
        // An empty bitmap means every selected block has been read.
        if (bitmap.empty()) {
            return -1;
        }

        while(true) {
            compressed.clear().limit(BLOCK_HEADER_SIZE);
            int len = channel.read(compressed);
            if (len != BLOCK_HEADER_SIZE) {
                return -1;
            }

            compressed.rewind();
            // The top byte of the first header int is read as a block count and compared with the
            // running block number.
            int blocks = (compressed.getInt() >>> 24);
            int size = (compressed.getInt() & BLOCK_SIZE_MASK);
            int start = compressed.getInt();

            if (size <= 0 || size >= compressed.capacity()) {
                return -1;
            }

            ++block;
            // Blocks not in the bitmap are skipped by jumping over their compressed payload.
            if (!bitmap.get(block)) {
                long pos = channel.position() + size;
                channel.position(pos);
            } else if(block > blocks) {
                block--;
                long pos = channel.position() + size;
                channel.position(pos);
            } else {
                // Clearing the bit means each block is read at most once and the bitmap empties
                // when all selected blocks are done.
                bitmap.clear(block);

                // A block starting at or after span.end can hold no in-range event.
                if (start >= span.end()) {
                    return -1;
                }

                return decompress(size);
            }
        }
    }

    public final int readBlockBuffer(int index, int block) throws IOException {
        channel.position(index);
        
        while (true) {
            compressed.clear().limit(BLOCK_HEADER_SIZE);
            int len = channel.read(compressed);
            if (len != BLOCK_HEADER_SIZE) {
                return -1;
            }

            compressed.rewind();
            int blockAndLastSize = compressed.getInt();
            int chunkAndSize = compressed.getInt();
            int size = (chunkAndSize &  BLOCK_SIZE_MASK);
            // The uid is built from the upper 12 bits of the second header int and the top byte of
            // the first. Blocks before the target are skipped, and passing it returns -1.
            int blockUid = EventID.makeUid((chunkAndSize >>> 20), (blockAndLastSize >>> 24), 0);
                        
            if (blockUid < block) {
                long pos = channel.position() + size;
                channel.position(pos);
            } else if (blockUid > block) {
                return -1;
            } else if (size > 0 && size < compressed.capacity()) {
                return decompress(size);
            }
        }
    }
}
