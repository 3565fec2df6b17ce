/*
 * Resumes reading an archive after a stored position and tracks the last event handed out. The
 * stream and search overrides move the span's start to the stored time, skip forward to the stored
 * event, and wrap the result so every read passes through update(), which records the event's time
 * and id. checkpoint() reports those two values for ArchiveFinderCheckpoint to save.
 */
package com.lanretro.archive;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ArchiveFinderWithCheckpoint extends ArchiveFinder {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveFinderWithCheckpoint.class);

    /**
     * Current resume position. A time of 0 or less means no narrowing of the span; a uid below 0
     * means resuming at the stored time without looking for a specific event.
     */
    private long time;
    private int uid;

    ArchiveFinderWithCheckpoint(ArchiveFinderCheckpoint.Checkpoint checkpoint) throws IOException {
        super(checkpoint.path);
        time = checkpoint.time;
        uid = checkpoint.uid;
    }

    @Override
    public EventInput createEventInput(TimeSpan ts) throws IOException {
        return eventInputWithCheckpoint(eventInput(ts));
    }

    @Override
    public EventInput search(TimeSpan ts, String q) throws IOException, InvalidExpressionException {
        return eventInputWithCheckpoint(searchAfterCheckpoint(ts, q));
    }

    @Override
    public EventInput search(TimeSpan ts, String q, String f) throws IOException, InvalidExpressionException {
        return eventInputWithCheckpoint(searchAfterCheckpoint(ts, q, f));
    }

    @Override
    public ArchiveFinderCheckpoint.Checkpoint[] checkpoint() {
        return new ArchiveFinderCheckpoint.Checkpoint[] {
           new ArchiveFinderCheckpoint.Checkpoint(browser.getArchiveHome(), time, uid)
        };
    }

    /**
     * Passes each returned event through update(), so the position follows the latest read; null
     * at the end of the stream goes through without changing it.
     */
    private class EventInputHelper extends EventInputImpl {
        private final EventInput in;

        EventInputHelper(EventInput in) {
            this.in = in;
        }

        @Override
        public Event read() throws IOException {
            return ArchiveFinderWithCheckpoint.this.update(in.read());
        }

        @Override
        public int available() {
            return in.available();
        }

        @Override
        public void close() {
            try {
                in.close();
            } catch (IOException e) {
                logger.warn("Close failure", e);
            }
        }
    }

    /**
     * The multi-archive subclass overrides this to defer recording until ack().
     */
    protected Event update(Event event) {
        if (event != null) {
            time = event.time;
            uid = event.id();
        }
        return event;
    }

    private EventInput eventInputWithCheckpoint(EventInput in) {
        return in == null ? null : new EventInputHelper(in);
    }

    /**
     * Only the start is replaced by the stored time; the caller's end is kept.
     */
    private EventInput eventInput(TimeSpan ts) throws IOException {
        if (time > 0) {
            return eventInput(super.createEventInput(new TimeSpan(time, ts.getEnd())));
        } else {
            return super.createEventInput(ts);
        }
    }

    private EventInput searchAfterCheckpoint(TimeSpan ts, String q) throws IOException, InvalidExpressionException {
        if (time > 0) {
            return eventInput(super.search(new TimeSpan(time, ts.getEnd()), q));
        } else {
            return super.search(ts, q);
        }
    }

    private EventInput searchAfterCheckpoint(TimeSpan ts, String q, String f) throws IOException, InvalidExpressionException {
        if (time > 0) {
            return eventInput(super.search(new TimeSpan(time, ts.getEnd()), q, f));
        } else {
            return super.search(ts, q, f);
        }
    }

    /**
     * Reads forward to the stored event. Events before it, and events at the same time with a
     * different id, are consumed and dropped. If an event later than the stored time appears
     * first, it is pushed back through EventInputEx so it is not lost. If the stream ends first,
     * it is closed and null is returned, which the callers pass on.
     */
    private EventInput eventInput(EventInput in) throws IOException {
        if (uid >= 0) {
            Event e;
            while ((e = in.read()) != null) {
                long t = e.time;
                if (t == time && uid == e.id()) {
                    // checkpoint found
                    if (logger.isInfoEnabled()) {
                        logger.info("Resume after: {}.{}", time, uid);
                    }
                    return in;
                } else if (t > time) {
                    // checkpoint event is missing, resume from the next later event
                    if (logger.isInfoEnabled()) {
                        logger.info("Checkpoint points to missing data: {}.{}, resume from: {}.{}", time, uid, t, e.id());
                    }
                    return new EventInputEx(in, e);
                }
            }
            in.close();
            return null;
        }
        return in;
    }

    /**
     * One-event pushback: the held event is returned first and later reads go to the wrapped
     * stream; available() reports 1 while the event is held.
     */
    private static class EventInputEx extends EventInputImpl {
        private final EventInput in;
        private Event event;

        EventInputEx(EventInput in, Event event) {
            this.in = in;
            this.event = event;
        }

        @Override
        public Event read() throws IOException {
            if (event == null) {
                return in.read();
            } else {
                Event e = event;
                event = null;
                return e;
            }
        }

        @Override
        public int available() {
            return event == null ? in.available() : 1;
        }

        @Override
        public void close() {
            try {
                in.close();
            } catch (IOException e) {
                logger.warn("Close failure", e);
            }
        }
    }
}
