/*
 * Entry point for counting and grouping events over a time span. With an interval string, the span
 * is cut into slots inside a fork-join task. If fields are given, each slot gets its own grouped
 * aggregation, run as a parallel subtask. With no fields, per-slot counts come from the finder's
 * histogram when there is no query or filter, and from SimpleEventAggregation otherwise. Without
 * an interval, fields yield one grouping over the whole span, and no fields yield a single
 * total-count group stamped with the span start.
 */
package com.lanretro.archive.concurrent;

import com.lanretro.archive.EventFinder;
import com.lanretro.archive.Group;
import com.lanretro.archive.Sample;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.Strings;
import com.lanretro.archive.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeHistogram extends Aggregator {
    private final static Logger logger = LoggerFactory.getLogger(TimeHistogram.class);

    public TimeHistogram(EventFinder finder) {
        super(finder);
    }

    public Collection<Group> execute(TimeSpan span, Collection<String> fields, String interval, String query, String filter, int limit)
    throws IOException, InterruptedException
    {
        if (logger.isInfoEnabled()) {
            logger.info("using span: {}", span);
        }
        // The interval takes priority over fields: a non-empty interval always goes through the
        // histogram task.
        if (! Strings.isEmpty(interval)) {
            return ForkJoinPool.commonPool().invoke(new HistogramTask(span, fields, interval, query, filter, limit));
        }
        if (fields != null) {
            return Arrays.asList(new QueryBasedAggregator(finder).execute(span, query, filter, fields, limit));
        }
        return Collections.singletonList(new Group(span.getStart(), new CountingAggregator(finder).execute(span, query, filter)));
    }

    private class HistogramTask extends RecursiveTask<Collection<Group>> {
        private final TimeSpan span;
        private final Collection<String> fields;
        private final int interval;
        private final String query;
        private final String filter;
        private final int limit;

        HistogramTask(TimeSpan span, Collection<String> fields, String interval, String query, String filter, int limit) {
            this.span = span;
            this.fields = fields;
            this.interval = TimeUtils.interval(interval);
            this.query = query;
            this.filter = filter;
            this.limit = limit;
        }

        @Override
        protected Collection<Group> compute() {
            int seconds = span.seconds();
            // Same ceiling division as Aggregator.timeslots: a 100-second span at interval 30
            // makes 4 slots, the last one reaching past the span end.
            int slots = (seconds+interval-1)/interval;
            // An empty span, or a result that is not positive, returns no groups.
            if (slots <= 0) return Collections.emptyList();
            List<Group> histogram = new ArrayList<>(slots);

            if (fields != null) {
                if (logger.isInfoEnabled()) logger.info("fields: {}", Strings.toString(fields));

                List<RecursiveTask<Group[]>> tasks = new ArrayList<>(slots);
                final QueryBasedAggregator aggregator = new QueryBasedAggregator(finder);

                int start = span.start();

                for(int i = 0; i < slots; i++) {
                    final TimeSpan s = new TimeSpan(start, start+interval);
                    tasks.add(new RecursiveTask<Group[]>() {
                        @Override
                        protected final Group[] compute() {
                            try {
                                 return aggregator.execute(s, query, filter, fields, limit);
                            } catch (Exception e) {
                                logger.warn("Unable to aggregate events: {}, error: {}", span, e);
                            }
                            // A failed slot returns the shared empty array, so the histogram still
                            // gets an entry for that slot.
                            return Empty;
                        }
                    });
                    start = s.end();
                }
                try {
                    start = span.start();
                    // invokeAll returns the tasks in submission order, so advancing start by
                    // interval matches each task's slot.
                    for (RecursiveTask<Group[]> task: invokeAll(tasks)) {
                        Group[] groups = task.get();
                        // Each slot's group carries its start in milliseconds, the sum of total()
                        // over its groups, and the groups themselves.
                        histogram.add(new Group(TimeUtils.milliseconds(start), count(groups), groups));
                        start += interval;
                    }
                } catch (Exception e) {
                    // An exception here returns the slots collected so far.
                    logger.warn("Unable to get results", e);
                }
                return histogram;
            } else {
                logger.info("no group fields");
                try {
                    // Unfiltered counts come straight from the finder's precomputed histogram.
                    if (Strings.isEmpty(query) && Strings.isEmpty(filter)) {
                        return compute(slots);
                    }
                    return new SimpleEventAggregation(finder).compute(span, interval, query, filter);
                } catch (Exception e) {
                    logger.warn("Unable to access archives: {}, error: {}", finder, e);
                }
            }
            // Reached only after an error in the no-fields branch, and returns an empty fixed-size
            // list.
            return Arrays.<Group>asList(Empty);
        }

        private List<Group> compute(int slots) throws IOException, InterruptedException {
            Sample[] summary = finder.getTimeHistogram(span, slots).samples();
            // A null sample array is treated as a span too small to sample and yields no groups.
            if (summary != null) {
                List<Group> groups = new ArrayList<>(summary.length);
                long time = span.getStart();
                for (Sample sample : summary) {
                    groups.add(new Group(time, sample.events()));
                    // Times are in milliseconds, so each sample's period is scaled by 1000; a
                    // period of 60 moves the next group 60000 later.
                    time += (long) (sample.period() * 1000);
                }
                return groups;
            }
            logger.warn("Time span is too small {}, {}", span, finder);
            return Collections.emptyList();
        }
    }

    /**
     * Sums total() over the groups to give a slot its overall count; an empty array gives 0.
     */
    private static long count(Group[] groups) {
        long n = 0;
        for (Group group: groups) n+= group.total();
        return n;
    }
}
