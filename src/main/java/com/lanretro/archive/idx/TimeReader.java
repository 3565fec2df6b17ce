/*
 * Reads a memory-mapped time index file: an 8-byte header of version and start second, then one
 * 6-byte entry per second holding an event count and an event offset. The constructor checks the
 * header and derives the end second from the file size; lookups then read an entry's offset
 * directly by position. The static helpers either open a reader for a single lookup or, in
 * numberOfSeconds, use only the file length.
 */
package com.lanretro.archive.idx;

import com.lanretro.archive.InvalidArchiveFile;
import com.lanretro.archive.Version;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TimeReader extends MappedIndexFileReader {
    private static final Logger logger = LoggerFactory.getLogger(TimeReader.class);
    private final int start;
    private final int end;

    public TimeReader(String basename) throws IOException {
        super(basename + TimeIndex.FILE_EXT);
        // A file of header only, or smaller, is rejected; the reader is closed before each
        // exception is thrown.
        if (size() > TimeIndex.HEADER_SIZE) {
            int version = getInt();
            if (!Version.isValid(version)) {
                InvalidArchiveFile e = new InvalidArchiveFile("Invalid version: " + Integer.toHexString(version));
                logger.error("{}: {}", toString(), e.getMessage());
                close();
                throw e;
            }
            start = getInt();
            // For a 68-byte file, (68 - 8) / 6 = 10 entries, so end is start + 10 and is
            // exclusive.
            end = start + (size() - TimeIndex.HEADER_SIZE) / TimeIndex.ENTRY_SIZE;
        } else {
            InvalidArchiveFile e = new InvalidArchiveFile(toString() + " is too small");
            logger.error(e.getMessage());
            close();
            throw e;
        }
    }

    public static TimeIndex readTimeIndex(String basename) throws IOException {
        return new TimeReader(basename).readTimeIndex();
    }

    public static int numberOfSeconds(String basename) {
        File tdx = new File(basename + TimeIndex.FILE_EXT);
        if (tdx.isFile()) {
            int size = (int) tdx.length();
            if (size > TimeIndex.HEADER_SIZE) {
                return (size - TimeIndex.HEADER_SIZE) / TimeIndex.ENTRY_SIZE;
            } 
        }
        return 0;
    }

    public static final int getEventIndex(String basename, int time) throws IOException {
        try (TimeReader tdx = new TimeReader(basename);) {
            if (time >= tdx.start && time < tdx.end) {
                // For time = start + 3 this gives 18, and the offset is read at 8 + 2 + 18 = 28.
                int index = (time - tdx.start) * TimeIndex.ENTRY_SIZE;
                // skip the 2-byte event count of the entry
                return tdx.getInt(TimeIndex.HEADER_SIZE + 2 + index);
            }
            return -1;
        }
    }

    /**
     * Rewinds and checks the version again, then lets TimeIndex read the start and all entries; on
     * a bad header it logs and returns an empty index. The reader is closed before returning.
     */
    private final TimeIndex readTimeIndex() throws IOException {
        TimeIndex tdx = new TimeIndex();
        rewind();
        if (size() > TimeIndex.HEADER_SIZE) {
            int version = getInt();
            if (Version.isValid(version)) {
                tdx.read(this);
                if (logger.isDebugEnabled()) {
                    logger.debug("read " + tdx.numberOfSeconds() + " seconds");
                }
            } else {
                logger.error("{}: invalid version: {} ", toString(), Integer.toHexString(version));
            }
        } else {
            logger.error(toString() + " is too small");
        }
        close();
        return tdx;
    }

    /**
     * Times past the end map to the last entry's offset instead of -1; only times before start
     * return -1.
     */
    public final int getRevEventIndex(int time) {
        if (time >= start) {
            if (time < end) {
                int index = (time - start) * TimeIndex.ENTRY_SIZE;
                return getInt(TimeIndex.HEADER_SIZE + 2 + index);
            } else {
                int index = size() - TimeIndex.HEADER_SIZE - TimeIndex.ENTRY_SIZE;
                return getInt(TimeIndex.HEADER_SIZE + 2 + index);
            }
        }
        return -1;
    }

}
