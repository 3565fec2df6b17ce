/*
 * Counts the events in a time span that match a query and filter, as a fork-join task on the
 * common pool. With no query and no filter, the count comes from a one-slot time histogram.
 * Otherwise the span is split into finders, each one is searched by its own subtask with a
 * counting consumer, and the per-split counts are summed. Read failures are logged and give 0 or a
 * partial total rather than an exception.
 */
package com.lanretro.archive.concurrent;

import com.lanretro.archive.CountingConsumer;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.Sample;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CountingAggregator extends Aggregator {
    private final static Logger logger = LoggerFactory.getLogger(CountingAggregator.class);

    public CountingAggregator(EventFinder finder) {
        super(finder);
    }

    /**
     * Blocks the caller until the task and all of its subtasks complete.
     */
    public long execute(TimeSpan span, String query, String filter) {
        return ForkJoinPool.commonPool().invoke(new CountingTask(span, query, filter));
    }

    private class CountingTask extends RecursiveTask<Long> {
        private final TimeSpan span;
        private final String query, filter;

        private CountingTask(TimeSpan span, String query, String filter) {
            this.span = span;
            this.query = query;
            this.filter = filter;
            if (logger.isInfoEnabled()) logger.info("starting span: {}", span);
        }

        @Override
        protected Long compute() {
            try {
                if (Strings.isEmpty(query) && Strings.isEmpty(filter)) {
                    // A single-slot histogram over the whole span holds the total event count in
                    // its first sample, and a null sample array counts as zero.
                    Sample[] data = finder.getTimeHistogram(span, 1).samples();
                    return data != null ? data[0].events() : 0;
                }
                Collection<EventFinder> finders = split(span);
                List<RecursiveTask<Long>> tasks = new ArrayList<>(finders.size());
                long total = 0;

                if (logger.isInfoEnabled()) {
                    logger.info("Using {} tasks over time span: {}", finders.size(), span);
                }

                finders.forEach(f -> tasks.add(new RecursiveTask<Long>() {
                    @Override
                    protected Long compute() {
                        CountingConsumer consumer = new CountingConsumer();
                        try {
                            f.search(span, query, filter, consumer);
                        } catch (Exception e) {
                            logger.warn("Unable to read archive: {}, error: {}", f, e);
                        }
                        return consumer.counter();
                    }
                }));

                try {
                    // invokeAll forks the subtasks and waits for all of them, so get() below
                    // returns finished results.
                    for (RecursiveTask<Long> task : invokeAll(tasks)) {
                        total += task.get();
                    }
                } catch (Exception e) {
                    // A failure while summing returns the partial total accumulated so far.
                    logger.warn("Unable to get counts: {}, error: {}", finder, e);
                }
                return total;
            } catch (IOException | InterruptedException e) {
                logger.warn("Unable to read archives: {}, error: {}", finder, e);
            }
            return 0L;
        }
    }
}
