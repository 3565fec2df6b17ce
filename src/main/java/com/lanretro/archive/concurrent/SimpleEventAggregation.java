/*
 * Builds an event-count histogram over fixed time slots for a query and filter. The span is split
 * into finders, and each one that overlaps the span is searched in parallel over that overlap with
 * a GroupBy consumer. GroupBy counts consecutive events into slot-aligned groups keyed by slot
 * start in milliseconds. The per-split groups are summed by key and sorted by time, then padded
 * with zero-count groups so that every slot of the span appears.
 */
package com.lanretro.archive.concurrent;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.Group;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SimpleEventAggregation extends Aggregator {
    private final static Logger logger = LoggerFactory.getLogger(SimpleEventAggregation.class);

    SimpleEventAggregation(EventFinder finder) {
        super(finder);
    }

    Collection<Group> compute(TimeSpan span, int interval, String query, String filter) throws IOException {
        Collection<EventFinder> finders = split(span);
        // No splits gives an empty list rather than a list of zero-count slots.
        if (finders.isEmpty()) return Collections.emptyList();
        final int timeslots = timeslots(span, interval);
        final Map<Object, Group> histogram = new HashMap<>(timeslots);

        if (logger.isInfoEnabled()) {
            logger.info("{} parallel aggregations, span: {}, slots: {}", finders.size(), span, timeslots);
        }

        // Splits whose archive does not overlap the span are skipped. The splits are read in
        // parallel and their groups merged one split at a time.
        finders.parallelStream().
            filter(f -> TimeSpan.intersect(f.getArchiveTimeSpan(), span).seconds() > 0).
            map(f -> {
                TimeSpan ts = TimeSpan.intersect(f.getArchiveTimeSpan(), span);
                // Aligns the split's first slot to the grid that starts at the span start, so
                // slots from different splits share keys.
                long start = timeslot(span.start(), ts.start(), interval);
                int slots = Aggregator.timeslots(ts, interval);
                if (logger.isInfoEnabled()) {
                    logger.info("aggregation: {}, span: {}, slots: {}", start, ts, slots);
                }
                GroupBy groupBy = new GroupBy(start, slots, interval);
                try {
                    f.search(ts, query, filter, groupBy);
                    groupBy.done();
                } catch (Exception e) {
                    logger.warn("Unable to read archive: {}, error: {}", f, e);
                }
                return groupBy.groups;
            }).forEachOrdered(groups ->
                groups.forEach(group -> {
                    Object key = group.value();
                    Group g = histogram.get(key);
                    if (g == null) {
                        histogram.put(key, group);
                    } else {
                        // Matching keys from two splits are combined into a new Group with the
                        // summed count.
                        histogram.put(key, new Group(key, g.count() + group.count()));
                    }
                })
            );
        // Sorting by the millisecond key puts the groups in time order, which complete relies on.
        return complete(histogram.values().stream().sorted(Comparator.comparing(o -> (long)o.value())).
                collect(Collectors.toList()), span, interval);
    }

    private static Collection<Group> complete(List<Group> groups, TimeSpan span, int interval) {
        final int timeslots = timeslots(span, interval);
        // A list with one group per slot has no gaps and is returned as is.
        if (groups.size() == timeslots) {
            return groups;
        }
        final List<Group> list = new ArrayList<>(timeslots);
        if (groups.isEmpty()) {
            for (int t = span.start(); t < span.end(); t += interval) {
                list.add(new Group(TimeUtils.milliseconds(t), 0L));
            }
        } else {
            Iterator<Group> it = groups.iterator();
            // Walks the slot starts and the sorted groups together, taking a group when its key
            // equals the slot time and adding a zero-count group otherwise.
            Group group = it.next();

            for (int t = span.start(); t < span.end(); t += interval) {
                Long time = TimeUtils.milliseconds(t);
                if (time.equals(group.value())) {
                    list.add(group);
                    if (it.hasNext()) group = it.next();
                } else {
                    list.add(new Group(time, 0L));
                }
            }
        }
        return list;
    }

    /**
     * Returns, in milliseconds, the last grid point start + k*step that is not after end, and step
     * must be positive for the loop to end; for example start 100, end 250, step 60 steps t
     * through 160, 220 and 280 and returns 220 seconds as milliseconds.
     */
    private static long timeslot(int start, int end, int step) {
        int t = start;
        while(t <= end) {
            t += step;
        }
        return TimeUtils.milliseconds(t-step);
    }

    /**
     * Expects events in ascending time order and keeps a running count for the current slot;
     * groups is read after done, so one instance serves one search.
     */
    private static class GroupBy implements Consumer<Event> {
        final List<Group> groups;
        final int step;
        long start;
        long next;
        long count = 0;

        GroupBy(long start, int slots, int step) {
            this.start = start;
            this.step = step;
            // start is in milliseconds and step in seconds, hence the factor 1000.
            this.next = start + step*1000;
            this.groups = new ArrayList<>(slots);
        }

        @Override
        public final void accept(Event event) {
            long time = event.getTime();
            // An event past the current slot closes that slot and moves start to the slot holding
            // the event, skipping empty slots without emitting them.
            if (time >= next) {
                add();
                this.start = timeslot(TimeUtils.seconds(this.start), TimeUtils.seconds(time), step);
                this.next = start + step*1000;
            }
            ++this.count;
        }

        /**
         * Flushes the last open slot; without this call the final slot's count would be lost.
         */
        final void done() {
            add();
        }

        final void add() {
            // Empty slots are never added here; complete fills them in later.
            if (count > 0) {
                this.groups.add(new Group(start, count));
                this.count = 0;
            }
        }
    }
}
