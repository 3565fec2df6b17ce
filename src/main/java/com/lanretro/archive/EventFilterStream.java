/*
 * Wraps another EventInput and returns only the events the filter accepts. It reads and drops the
 * rest until one passes or the source returns null. Closing it closes the wrapped input, and
 * available always reports 0.
 */
package com.lanretro.archive;

import java.io.IOException;

class EventFilterStream extends EventInputImpl {
    private final EventFilter filter;
    private final EventInput in;

    EventFilterStream(EventInput in, EventFilter filter) {
        this.filter = filter;
        this.in = in;
    }

    @Override
    public Event read() throws IOException {
        Event ev;
        while ((ev = in.read()) != null) {
            if (filter.test(ev)) {
                return ev;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public int available() {
        return 0;
    }
}
