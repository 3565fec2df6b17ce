/*
 * Writes a time index file: the constructor puts the version and start second into the buffer,
 * index passes events to a TimeIndex, and write copies its finished entries into the buffer.
 * flush(now) lets the TimeIndex close out seconds that have passed without events and writes them
 * to the file at once.
 */
package com.lanretro.archive.idx;

import com.lanretro.archive.ArchiveEvent;
import com.lanretro.archive.Version;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File writer for time indexes.
 */
final class TimeWriter extends IndexFileWriter {
    private final TimeIndex tdx;

    TimeWriter(String basename, int start) throws FileNotFoundException {
        super(basename + TimeIndex.FILE_EXT);
        this.tdx = new TimeIndex(start);
        // write version
        this.buffer.putInt(Version.number);
        // start time in seconds
        this.buffer.putInt(start);
    }

    final void index(ArchiveEvent event) {
        tdx.index(event);
    }

    final void write(boolean flush) {
        if (flush) {
            tdx.flush(buffer);
        } else {
            tdx.write(buffer);
        }
    }

    @Override
    final void writeBuffer() throws IOException {
        // Only the filled part of the buffer is written, then it is cleared for the next entries.
        outs.write(buffer.array(), 0, buffer.position());
        buffer.clear();
    }

    final void flush(int now) throws IOException {
        if (tdx.timeout(now)) {
            tdx.write(buffer);
            writeBuffer();
        }
    }

}
