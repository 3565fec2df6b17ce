package com.lanretro.archive.idx;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveEvent;
import com.lanretro.archive.utils.BufferedIndexReader;
import com.lanretro.archive.utils.TimeUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the implementation of the time index.
 * The time index maps each second since the start time to the number of
 * events in that second and an event offset. An entry in the index is
 * 2 + 4 bytes (event count + offset).
 */
public final class TimeIndex {
    private static final Logger logger = LoggerFactory.getLogger(TimeIndex.class);
    public static final String FILE_EXT = ".tdx";
    static final int ENTRY_SIZE = 6;
    static final int HEADER_SIZE = 8;
    /**
     * Per second since start: the number of events and the offset of that second's first event.
     */
    private final int[] offsets;
    private final int[] events;
    private int index;
    private int mark;
    /**
     * -1 until an event offset has been seen.
     */
    private int offset = -1;
    private int count;
    private int start;

    /**
     * Constructor.
     */
    TimeIndex() {
        this(0);
    }

    /**
     * Constructor with start time.
     */
    TimeIndex(int start) {
        this.offsets = new int[Archive.MAX_FILE_AGE + 1];
        this.events = new int[Archive.MAX_FILE_AGE + 1];
        this.start = start;
    }

    /**
     * Events must arrive in non-decreasing time; an event earlier than the current second is
     * logged and dropped. Example: start=100, first event at time 103 with offset 500 gives
     * offsets[0..2]=500, counts 0, index=3, count=1.
     */
    final void index(ArchiveEvent event) {
        int time = event.getTime();
        int secs = time - start;
        if (secs > index) {
            if (logger.isDebugEnabled()) {
                logger.debug("sec=" + index + ", count=" + count);
            }
            events[index] = count;
            if (offset < 0) {
                offset = event.getOffset();
            }
            for (int i = index; i < secs; i++) {
                offsets[i] = offset;
            }
            offset = event.getOffset();
            index = secs;
            count = 1;
        } else if (secs == index) {
            // After timeout() count is 0, so the first event of the new second sets its offset.
            if (++count == 1) {
                offset = event.getOffset();
            }
        } else {
            logger.warn(String.format("invalid time: secs=%d, index=%d, count=%d", secs, index, count));
        }
    }

    /**
     * Emits only completed seconds [mark, index) as 2-byte count plus 4-byte offset; the current
     * second is still counting.
     */
    final void write(ByteBuffer out) {
        if (logger.isDebugEnabled()) {
            logger.debug("index=" + index + ", mark=" + mark);
        }
        for (int i = mark; i < index; i++) {
            out.putShort((short) events[i]);
            out.putInt(offsets[i]);
        }
        mark = index;
    }

    /**
     * Closes the current second and advances index so write() emits it too.
     */
    final void flush(ByteBuffer out) {
        if (logger.isDebugEnabled()) {
            logger.debug("flush=" + index + ", events=" + count);
        }
        events[index] = count;
        offsets[index++] = offset;

        write(out);
    }

    /**
     * Expects the version already consumed. Reads the start time, then entries to the end, summing
     * the counts.
     */
    final void read(BufferedIndexReader in) throws IOException {
        int i = 0;
        start = in.getInt();
        while (in.remaining() > 0) {
            events[i] = Short.toUnsignedInt(in.getShort());
            offsets[i] = in.getInt();
            count += events[i++];
        }
        index = i;
    }

    /**
     * Gets the first time stamp.
     *
     * @return first time stamp
     */
    public final int startTime() {
        return start;
    }

    /**
     * Gets the last time stamp.
     *
     * @return latest time stamp
     */
    public final int endTime() {
        // One past the last complete second.
        return start + index;
    }

    /**
     * Gets the number of seconds.
     *
     * @return number of seconds
     */
    public final int numberOfSeconds() {
        return index;
    }

    /**
     * Get the total number of events.
     *
     * @return the total number of events
     */
    public final int numberOfEvents() {
        return count;
    }

    public final int numberOfEvents(int i) {
        return events[i];
    }

    /**
     * Dumps time index to standard out.
     */
    public final void dump() {
        System.out.println("Start time: " + TimeUtils.toIso8601String(TimeUtils.milliseconds(start)));
        System.out.format("%5S: %10s %10s\n", "N", "events", "offset");
        for (int i = 0; i < index; ++i) {
            System.out.format("%5d: %10d %10d\n", i, events[i], offsets[i]);
        }
    }

    @Override
    public final String toString() {
        return "start: " + start + ", count: " + count;
    }

    /**
     * Advances to the given time when no event has moved the index, so seconds with no events
     * still get entries. Returns true when new entries are complete. Before any event, their
     * offset is 0.
     */
    final boolean timeout(int time) {
        int secs = time - start;
        if (secs > index) {
            if (logger.isDebugEnabled()) {
                logger.debug("timeout sec=" + index + ", count=" + count);
            }
            if (offset < 0) {
                offset = 0;
            }
            events[index] = count;
            for (int i = index; i < secs; i++) {
                offsets[i] = offset;
            }
            index = secs;
            count = 0;
            return true;
        }
        return false;
    }

}
