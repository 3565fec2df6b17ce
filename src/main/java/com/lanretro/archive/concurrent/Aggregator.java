/*
 * Holds the event finder shared by the aggregators in this package, passes span splitting through
 * to it, and counts interval slots in a span.
 */
package com.lanretro.archive.concurrent;

import com.lanretro.archive.EventFinder;
import com.lanretro.archive.Group;
import com.lanretro.archive.TimeSpan;

import java.io.IOException;
import java.util.Collection;

public class Aggregator {
    protected static final Group[] Empty = new Group[0];
    protected final EventFinder finder;

    public Aggregator(EventFinder finder) {
        this.finder = finder;
    }

    public final Collection<EventFinder> split(TimeSpan span) throws IOException {
        return finder.split(span);
    }

    static int timeslots(TimeSpan span, int interval) {
        // Ceiling division: a 65-second span at interval 30 gives (65+29)/30 = 3 slots.
        return (span.seconds()+interval-1)/interval;
    }
}
