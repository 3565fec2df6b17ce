/*
 * Wraps a file channel for an archive made of blocks, each a 12-byte header followed by a payload
 * whose length is stored in the header. Subclasses share two 1 MiB buffers: buffer for plain event
 * data and compressed for block bytes as stored in the file. dump walks the blocks from the
 * channel's current position. For each block it reads the header into compressed, prints it and
 * then reads the payload, and it stops at the first short read or invalid size.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Access an archive file, abstraction layer on top of FileChannel.
 *
 */
public class ArchiveFile implements AutoCloseable {
    static final int BUFFER_SIZE = (1<<20);

    static final int BLOCK_HEADER_SIZE = 12;
    /**
     * The low 20 bits of the second header int hold the payload size; ArchiveFileWriter puts the
     * chunk number in the bits above.
     */
    static final int BLOCK_SIZE_MASK = 0x000FFFFF;
    private static final int ZBUFFER_SIZE = (1<<20);
    /**
     * Leaves room for the header, so a header plus the largest payload still fits in the
     * compressed buffer.
     */
    static final int MAX_BLOCK_SIZE = ZBUFFER_SIZE - BLOCK_HEADER_SIZE;

    protected final ByteBuffer buffer;
    final ByteBuffer compressed;     // block data compressed with Deflater

    final FileChannel channel;
    private final String filename;

    /**
     * Open a file.
     * @param filename Filename of the file to open
     */
    public ArchiveFile(String filename) throws FileNotFoundException {
        this(filename, (new FileInputStream(filename)).getChannel(), BUFFER_SIZE, ZBUFFER_SIZE);
    }

    ArchiveFile(String filename, FileChannel channel) {
        this(filename, channel, BUFFER_SIZE, ZBUFFER_SIZE);
    }

    /**
     * bufferSize sizes buffer and compressedSize sizes compressed; a non-positive size leaves that buffer null.
     */
    private ArchiveFile(String filename, FileChannel channel, int bufferSize, int compressedSize)
    {
        this.filename = filename;
        this.channel = channel;
        this.buffer = bufferSize > 0 ? ByteBuffer.allocate(bufferSize) : null;
        this.compressed = compressedSize > 0 ? ByteBuffer.allocate(compressedSize) : null;
    }

    public FileChannel position(int newPosition) throws IOException {
        return channel.position(newPosition);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * Dump the file's block headers to the given stream
     */
    public void dump(PrintStream out) throws IOException {
        out.printf("%3s %8s %5s %s%n", "N", "Offset", "Size", "Time");
        int offset = 0;
        int n, block = 0;
        // The offset counts from zero, so printed offsets are file offsets only if the channel
        // starts at the beginning. Each block advances it by header plus payload: a 500-byte
        // payload moves it by 512.
        while ((n = dumpBuffer(block, offset, out)) > 0) {
            ++block;
            offset += BLOCK_HEADER_SIZE + n;
        }
    }

    private final int dumpBuffer(int block, int offset, PrintStream out) throws IOException {
        ByteBuffer buf = compressed;
        buf.clear().limit(BLOCK_HEADER_SIZE);

        int len = channel.read(buf);
        if (len != BLOCK_HEADER_SIZE) {
            return -1;
        }
        buf.rewind();
        // Skips the first header int; the second holds the payload size and the third the block
        // start time.
        buf.position(4);
        int size = buf.getInt() & BLOCK_SIZE_MASK;
        // A zero size, or one not below the buffer capacity, is treated as the end of the data or
        // a bad header and stops the dump.
        if (size <= 0 || size >= buf.capacity()) {
            return -1;
        }
        int start = buf.getInt();
        out.printf("%3d %8d: %5d %d [%s]%n", block, offset, size, start, TimeUtils.toString(start));

        // The payload is read only to move the channel to the next header.
        buf.clear().limit(size);
        len = channel.read(buf);
        if (len == size) {
            buffer.clear().limit(len);
            return len;
        }
        return -1;
    }

    @Override
    public String toString() {
        return filename;
    }
}
