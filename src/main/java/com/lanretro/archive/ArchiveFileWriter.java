/*
 * Appends events to an archive file, encoding each into the shared buffer and writing a full
 * buffer as one deflate-compressed block with a 12-byte header. Blocks are numbered within chunks,
 * and the chunk, block and event counters are packed into each event's uid by EventID.makeUid.
 * Callers write through writeEvent, call timeout periodically to flush an idle partial block and
 * start a new chunk, and call close to flush what remains.
 */
package com.lanretro.archive;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.zip.Deflater;

final class ArchiveFileWriter extends ArchiveFile {
    /**
     * A block is flushed once fewer than this many bytes remain in the buffer.
     */
    private static final int BUFFER_THRESHOLD = 16*Archive.KB;
    private final Deflater compressor;
    private int events;
    private int block;
    private int chunk;
    private int lastBlockSize;
    private int size;

    private static final int MinFlushTime = 10; // seconds
    private int nextFlushTime;

    private int blockTime;
    private int chunkTime;

    ArchiveFileWriter(String filename, FileChannel channel, int start) {
        this(filename, channel, start, Deflater.DEFAULT_COMPRESSION);
    }

    private ArchiveFileWriter(String filename, FileChannel channel, int start, int level) {
        super(filename, channel);
        nextFlushTime = start + MinFlushTime;
        compressor = new Deflater(level, true);
    }

    final ArchiveEvent writeEvent(long timestamp, Map<String,Object> map, FieldTable table)
        throws IOException, Event.TooManyFields
    {
        int pos = buffer.position();
        try {
            ArchiveEvent event;
            try {
                event = Event.write(timestamp,
                                    EventID.makeUid(chunk, block, events),
                                    map, table, buffer);
                // The first event of a block sets the block time, and when it is also the first
                // block of a chunk it sets the chunk time.
                if (events == 0) {
                    int time = event.getTime();
                    blockTime = time;
                    if (block == 0) {
                        chunkTime = time;
                    }
                }
            } catch (BufferOverflowException ex) {
                // Position is restored first because writeBuffer compresses bytes up to the
                // position. A null return means the block was flushed and the caller must write
                // the event again. An event too large even for an empty buffer is rethrown.
                if (events > 0) {
                    buffer.position(pos);
                    writeBuffer();
                    return null;
                } else {
                    buffer.position(pos);
                    throw ex;
                }
            }
            // The file size before this block is written, which is the offset where the block will
            // start.
            event.setOffset(size);
            if (++events >= EventID.MAX_EVENTS || buffer.remaining() < BUFFER_THRESHOLD) {
                writeBuffer();
            }
            return event;
        } catch (Event.TooManyFields ex) {
            buffer.position(pos);
            throw ex;
        }
    }

    /**
     * Starts a new chunk only after MAX_BLOCKS blocks and returns the finished chunk's start time;
     * zero means the chunk goes on.
     */
    final int updateChunk() {
        if (block < EventID.MAX_BLOCKS) {
            return 0;
        }
    	++chunk;
        block = 0;
        return chunkTime;
    }

    final int timeout(int time) throws IOException {
        // Flushes a pending block once the flush deadline is reached, then always starts a new
        // chunk. With start 100 the deadline is 110; an event pending at time 110 is flushed, and
        // the next deadline becomes 120.
        if (events > 0 && time >= nextFlushTime) {
            writeBuffer();
            nextFlushTime = time + MinFlushTime;
            ++chunk;
            block = 0;
            return chunkTime;
        }
        return 0;
    }

    final int chunkTime() {
        return chunkTime;
    }

    /*------------- private methods ------------*/

    private final void writeBuffer() throws IOException
    {
        Deflater deflater = compressor;
        deflater.reset();
        // clear only resets position and limit, so the array contents the deflater reads stay
        // intact.
        deflater.setInput(buffer.array(), 0, buffer.position());
        deflater.finish();
        buffer.clear();

        ByteBuffer buf = compressed;
        // Compressed data goes after the header space, and the header is then filled in at
        // position zero.
        int bytes = deflater.deflate(buf.array(), BLOCK_HEADER_SIZE, ArchiveFile.MAX_BLOCK_SIZE);

        buf.clear();
        // Header: block number in the top byte with the previous block's total size, then the
        // chunk number above the 20-bit payload size, then the block start time.
        buf.putInt((block<<24) | (lastBlockSize));
        buf.putInt((chunk<<20) | (bytes));
        buf.putInt(blockTime);

        bytes += BLOCK_HEADER_SIZE;
        // bytes now counts header plus payload, and flip limits the write to exactly that.
        buf.position(bytes).flip();
        while (buf.remaining() > 0) {
            channel.write(buf);
        }
        size += bytes;
        lastBlockSize = bytes;
        ++block;
        events = 0;
    }

    /**
     * Get file size
     * @return Archive file size
     */
    final int size() {
        return size;
    }

    @Override
    public final void close() throws IOException {
        // Writes any pending partial block, and closes the channel even if that write fails.
        try {
            if (events > 0) {
                writeBuffer();
            }
        } finally {
            super.close();
        }
    }
}
