/*
 * Reads one compressed archive file block by block backward, returning events newest-first. seek()
 * finds the last block whose start time is not after the given time. readBuffer() decompresses the
 * current block and moves the position back by the distance in its header. readEventBlock()
 * buffers the block's in-range events so get() can return them in reverse.
 */
package com.lanretro.archive;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReverseFileReader extends ArchiveFileReader {
    private static final Logger logger = LoggerFactory.getLogger(ReverseFileReader.class);
    private int blockPosition;
    private final Event [] events = new Event[EventID.MAX_EVENTS];
    // index of the next buffered event to return, -1 when the buffer is exhausted
    private int currentEvent = -1;
    
    ReverseFileReader(Path path, String filename, FieldTable table, TimeSpan span) throws FileNotFoundException {
        super(filename, path, table, span);
    }

    public Event read() throws IOException {
        if (eof) {
            throw new EOFException();
        }

        Event event = get();

        if (event == null) {
            eof = true;
        }

        return event;
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            logger.warn("Close channel failed", e);
        }
    }

    @Override
    public final FileChannel position(int pos) throws IOException {
        blockPosition = pos;
        // A negative position means no earlier block remains; the channel is clamped to 0 while
        // blockPosition keeps the negative value, so readBuffer() stops.
        return super.position(Math.max(pos, 0));
    }

    final int size() throws IOException {
        return (int)channel.size();
    }

    private final int readBuffer() throws IOException {
        if (blockPosition < 0) {
            return -1;
        }

        compressed.clear().limit(BLOCK_HEADER_SIZE);
        int len = channel.read(compressed);

        if (len != BLOCK_HEADER_SIZE) {
            return -1;
        }
        
        int size, blocksize, start;
        
        compressed.rewind();
        // The first header int, masked, is the distance back to the previous block; the second is
        // this block's compressed size; the third is the block's start time.
        blocksize = compressed.getInt();
        size = (compressed.getInt() & BLOCK_SIZE_MASK);
        blocksize &= BLOCK_SIZE_MASK;
        
        if (size == 0 || size >= compressed.capacity()) {
            return -1;
        }

        start = compressed.getInt();
        // A block starting after span.start holds only events later than the range, so reading
        // stops.
        if (start > span.start()) {
            return -1;
        }

        len = decompress(size);
        if (len > 0) {
            // A zero back-distance means no earlier block, so blockPosition becomes -1 and the
            // next readBuffer() returns -1.
            if (blocksize > 0) {
                position(blockPosition - blocksize);
            } else {
                blockPosition = -1;
            }
        }

        return len;
    }

    private final boolean readEventBlock() throws IOException {
    	if (readBuffer() > 0) {
            // Here start is the later bound and end the earlier one: an event after start ends the
            // scan, and events at or after end are kept. E.g. start 200 and end 100 keep times 100
            // to 200.
            int to = span.start();
            int from = span.end();
            int n = 0;

            while (buffer.remaining() > 0) {
            	Event event = Event.read(buffer, table, archiveHome);
            	if (event == null) {
            		logger.warn("Detected corrupted file: " + toString());
            		break;
            	}

            	int time = event.getTimeInSec();
            	
            	if (time > to) {
            		break;
            	}
            	
                if (time >= from) {
                    events[n++] = event;
                }
            }

            if (n > 0) {
		    	currentEvent = n - 1;
				return true;
            }
    	}

    	return false;
    }

    private final Event get() throws IOException {
    	if (currentEvent < 0 && !readEventBlock()) {
    		return null;
    	}

    	// Events are buffered in file order and returned from the end backward, giving newest
    	// first within each block.
    	return events[currentEvent--];
    }
    
    final void seek(int pos, int time) throws IOException {
        if (pos < 0) {
            return;
        }

        channel.position(pos);
        ByteBuffer buf = compressed;
        buf.clear().limit(BLOCK_HEADER_SIZE);
        // Walks forward header by header and remembers the last block whose start time is not
        // after time; if the first block already starts later, blockPosition keeps its earlier
        // value.
        while (channel.read(buf) == BLOCK_HEADER_SIZE) {
            buf.rewind();
            buf.getInt(); // skip blocksize
            int size = (buf.getInt() & BLOCK_SIZE_MASK);
            if (size <= 0) {
                throw new IOException("Corrupted file: " + toString());
            }

            int start = buf.getInt();
            if (start > time) {
                break;
            }

            blockPosition = pos;
            pos += BLOCK_HEADER_SIZE + size;
            channel.position(pos);
            buf.rewind();
        }

        // Returns the channel to the chosen block's header so readBuffer() reads that block first.
        channel.position(blockPosition);
    }
}
