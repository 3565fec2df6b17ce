/*
 * Answers queries over an event archive, using an ArchiveBrowser that the constructor initializes
 * to find files and time ranges. Histogram and top-N queries walk the archive files that overlap a
 * time span and read each file's time index or field data directly. Event streams and searches
 * pick forward, reverse, plain or boolean-expression readers, depending on the span's sign and on
 * whether the query or filter string is empty. Search overloads taking a String filter delegate to
 * other overloads through normal virtual dispatch, so subclass overrides also apply on those
 * paths. split() turns the archive into one finder per file, and checkpoint() reports no
 * positions.
 */
package com.lanretro.archive;

import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.idx.TimeIndex;
import com.lanretro.archive.idx.TimeReader;
import com.lanretro.archive.search.BooleanExpSearchWorker;
import com.lanretro.archive.search.EventSearchStream;
import com.lanretro.archive.search.SingleEventFinder;
import com.lanretro.archive.utils.Strings;
import com.lanretro.archive.utils.TimeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveFinder implements EventFinder {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveFinder.class);

    /**
     * Package-visible so subclasses can reach the archive home and time span through it.
     */
    final ArchiveBrowser browser;

    /**
     * init() runs before the instance is usable; any IOException from opening or initializing the
     * archive reaches the caller.
     */
    public ArchiveFinder(Path archive) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("Open archive: {}", archive);
        browser = new ArchiveBrowser(archive);
        browser.init();
    }

    /**
     * Same as the Path constructor, but hands the location to ArchiveBrowser as a string.
     */
    public ArchiveFinder(String archive) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("Open archive: {}", archive);
        browser = new ArchiveBrowser(archive);
        browser.init();
    }

    @Override
    public final TimeSpan getArchiveTimeSpan() {
        return browser.getTimeSpan();
    }

    /**
     * Prefers the archive-wide indexed-fields table. If that table cannot be read, it falls back
     * to the union of every file's own field table, collected in a TreeSet so the names come back
     * sorted and without duplicates. Failures inside the fallback are not caught here.
     */
    @Override
    public final Collection<String> getIndexedFields() throws IOException {
        try {
            var table = new FieldTable(browser.indexedTableFile());
            return table.indexedFieldList();
        } catch (IOException e) {
            logger.warn("Unable to read the indexed fields table: {}", browser, e);
            var it = fileIterator();
            var names = new TreeSet<String>();
            while (it.hasNext()) {
                names.addAll(NameReader.getFieldTable(it.next().getBaseName()).indexedFields());
            }
            return names;
        }
    }

    /**
     * A negative span means newest-first: the span is flipped to positive for the scan, combined
     * with the archive's own span, and the finished slots are reversed at the end. N below 1 is
     * treated as 1.
     */
    @Override
    public Histogram getTimeHistogram(TimeSpan ts, int N) throws InterruptedException {
        if (logger.isInfoEnabled()) logger.info("getTimeHistogram: {}, slots: {}", ts, N);
        boolean reverse = ts.seconds() < 0;
        var span = TimeSpan.timespan(reverse ? ts.negate() : ts, browser.getTimeSpan());
        if (N <= 0) N = 1;
        // Slot width is in the units of getStart/getEnd. Below 1000 the request is answered with
        // an empty histogram, and the warning suggests span.seconds() as the largest usable N.
        long period = (span.getEnd()-span.getStart())/N;
        if (period < 1000) {
            logger.warn("N is too big, use N <= " + span.seconds());
            return Histogram.empty(span);
        }
        // Each slot's length is the difference between consecutive rounded cumulative boundaries,
        // so rounding error does not build up: the lengths sum to TimeUtils.round(N * period).
        int lastSec = 0;
        long end = 0;
        var samples = new Sample[N];
        for (int i = 0; i < samples.length; ++i) {
            end += period;
            int endSec = TimeUtils.round(end);
            samples[i] = new Sample(endSec - lastSec);
            lastSec = endSec;
        }
        // Fills the slot counters in place; at this point they are still oldest-first.
        getEventSummary(span, samples);
        // Swaps from both ends toward the middle; with an odd count the middle slot stays where it
        // is.
        if (reverse) {
            for (int i = 0, half = samples.length/2, j = samples.length - 1; i < half; ++i, --j) {
                var sample = samples[i];
                samples[i] = samples[j];
                samples[j] = sample;
            }
        }
        return new Histogram(span, samples);
    }

    /**
     * Adds per-second event counts from each file's time index into consecutive slots whose
     * lengths come from Sample.period(). The slot position is recomputed from span.start for every
     * file, so each file is placed independently of the ones before it. Interruption is checked
     * once per file, and a file whose .tdx cannot be read is skipped with a warning.
     */
    private final void getEventSummary(TimeSpan span, Sample... samples) throws InterruptedException {
        Iterator<SymcArchiveFile> itr = browser.fileIterator(span);
        Thread thread = Thread.currentThread();
        while (itr.hasNext()) {
            SymcArchiveFile arc = itr.next();
            String fn = arc.getBaseName();
            if (thread.isInterrupted()) throw new InterruptedException();
            TimeIndex t;
            try {
                t = TimeReader.readTimeIndex(fn);
            } catch (Exception e) {
                logger.warn("Unable to open " + fn + ".tdx file");
                continue;
            }
            int startTime = t.startTime();
            int endTime = t.endTime();
            int seconds = t.numberOfSeconds();
            if (logger.isDebugEnabled()) {
                logger.debug("Processing {}", new TimeSpan(startTime, endTime));
            }
            // Walks from the span start up to the file's first second, moving to the next slot
            // each time a slot's period fills. Example: with span.start 100, file start 130 and
            // slots of period 20, the loop ends on the second slot with 10 already counted, so the
            // file's first entry lands there at offset 10.
            int startIndex = span.start;
            int secCount = 0;
            int sampleIndex = 0;
            var sample = samples[sampleIndex];
            while (startIndex < startTime) {
                ++startIndex;
                if (++secCount >= sample.period()) {
                    if (++sampleIndex < samples.length) {
                        secCount = 0;
                        sample = samples[sampleIndex];
                    }
                }
            }
            // Picks the range of the file's per-second counts to read: the part before the span
            // start is skipped and the tail past span.end is cut off. Example: a file with 3600
            // entries whose end is 600 past span.end is read up to index 3000.
            int first = startTime < startIndex ? (startIndex - startTime) : 0;
            int last = endTime > span.end ? (seconds - (endTime - span.end)) : seconds;
            for (int i = first; i < last; ++i) {
                sample.inc(t.numberOfEvents(i));
                if (++secCount >= sample.period()) {
                    // Stops this file once the final slot is full; later entries fall outside the
                    // histogram.
                    if (++sampleIndex >= samples.length) break;
                    secCount = 0;
                    sample = samples[sampleIndex];
                }
            }
        }
    }

    /**
     * Merges every file's counts into one shared map. TopN.update receives the current thread, and
     * a false return stops the scan early and returns whatever has been counted so far.
     * Interruption is rethrown, while missing or unreadable files are logged and skipped. The
     * result is sorted with DescComparator and cut to size.
     */
    @Override
    public FieldSample[] getTopNByField(TimeSpan span, String name, int size) throws InterruptedException {
        if (logger.isInfoEnabled()) logger.info("{}: TopNByField={}, N={}", span, name, size);
        var freq = new HashMap<String, FieldSample>(1024);
        var it = browser.fileIterator(span);
        Thread t = Thread.currentThread();
        while (it.hasNext()) {
            if (t.isInterrupted()) throw new InterruptedException();
            SymcArchiveFile arc = it.next();
            String fn = arc.getBaseName();
            // Try-with-resources closes each TopN before the next file is opened, including on the
            // early return.
            try (var topN = new TopN(span, fn, name)) {
                if (!topN.update(t, freq)) {
                    return FieldSample.sort(freq, FieldSample.DescComparator, size);
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (FileNotFoundException e) {
                logger.warn("Archive {} not found. Error: {}", fn, e.getMessage());
            } catch (IOException e) {
                logger.warn("Unable to read the archive: {}. Error: {}", fn, e.getMessage());
            } catch (Exception e) {
                logger.warn("Unable to read the archive: {}", fn, e);
            }
        }
        return FieldSample.sort(freq, FieldSample.DescComparator, size);
    }

    /**
     * A negative span selects the reverse stream over a reversed file iterator; otherwise events
     * are read forward from the span start.
     */
    @Override
    public EventInput createEventInput(TimeSpan span) throws IOException {
        if (logger.isInfoEnabled()) {
            logger.info("Create event input: {}, span: {}", browser, span);
        }
        if (span.seconds() < 0) {
            return new RevEventInputStream(browser.getArchiveHome(), browser.reversedFileIterator(span), span);
        } else {
            return new EventInputStream(browser.getArchiveHome(), browser.fileIterator(span), span);
        }
    }

    /**
     * The span is always made non-negative here. An empty query delegates to createEventInput,
     * which a subclass may override; otherwise EventSearchStream evaluates the query over the
     * files in the span.
     */
    @Override
    public EventInput search(final TimeSpan span, final String q) throws IOException, InvalidExpressionException {
        final TimeSpan ts = span.seconds() < 0 ? span.negate() : span;
        if (Strings.isEmpty(q)) return createEventInput(ts);
        return EventSearchStream.create(browser.getArchiveHome(), browser.fileIterator(ts), ts, q);
    }

    /**
     * Push-style counterpart of the stream search: events are handed to the consumer during the
     * call. Unlike the stream overload, the span keeps its sign.
     */
    @Override
    public void search(final TimeSpan span, final String q, Consumer<Event> consumer) throws IOException, InvalidExpressionException {
        if (Strings.isEmpty(q)) {
            final EventInputStream in = new EventInputStream(browser.getArchiveHome(), browser.fileIterator(span), span);
            in.forEach(consumer);
        } else {
            final BooleanExpSearchWorker worker = new BooleanExpSearchWorker(browser.getArchiveHome(), browser.fileIterator(span), span, q);
            worker.forEach(consumer);
        }
    }

    /**
     * A non-empty filter is parsed into an EventFilter; an empty one falls back to the unfiltered
     * search(span, q) of the runtime class.
     */
    @Override
    public EventInput search(TimeSpan span, String q, String filter) throws IOException, InvalidExpressionException {
        if (Strings.isEmpty(filter)) {
            return search(span, q);
        } else {
            return search(span, q, new EventFilter(filter));
        }
    }

    /**
     * Events matching q, or every event in the span when q is empty, pass through
     * EventFilterStream. The span is used as given, without flipping its sign.
     */
    @Override
    public EventInput search(TimeSpan span, String q, EventFilter filter) throws InvalidExpressionException {
        Iterator<SymcArchiveFile> itr = browser.fileIterator(span);
        EventInput in = (Strings.isEmpty(q)) ?
                new EventInputStream(browser.getArchiveHome(), itr, span) :
                EventSearchStream.create(browser.getArchiveHome(), itr, span, q);
        return new EventFilterStream(in, filter);
    }

    /**
     * Each event goes through EventFilteredConsumer before reaching the caller's consumer; an
     * empty filter skips that wrapper entirely.
     */
    @Override
    public void search(TimeSpan span, String q, String filter, Consumer<Event> consumer) throws IOException, InvalidExpressionException {
        if (Strings.isEmpty(filter)) {
            search(span, q, consumer);
        } else if (Strings.isEmpty(q)) {
            final EventInputStream in = new EventInputStream(browser.getArchiveHome(), browser.fileIterator(span), span);
            in.forEach(new EventFilteredConsumer(filter, consumer));
        } else {
            final BooleanExpSearchWorker worker = new BooleanExpSearchWorker(browser.getArchiveHome(), browser.fileIterator(span), span, q);
            worker.forEach(new EventFilteredConsumer(filter, consumer));
        }
    }

    /**
     * Unlike the three-argument overload, this one counts the named field only over events that
     * match q, collected by GroupingConsumer; result(size) returns the top entries.
     */
    @Override
    public FieldSample[] getTopNByField(TimeSpan span, final String q, String name, int size) throws IOException, InvalidExpressionException {
        if (logger.isInfoEnabled()) {
            logger.info("{}: TopNByField={}, limit={}, q={}", span, name, size, q);
        }
        final GroupingConsumer consumer = GroupingConsumer.create(name);
        search(span, q, consumer);
        return consumer.result(size);
    }

    @Override
    public FieldSample[] getTopNByField(TimeSpan span, final String q, String f, String name,  int size) throws IOException, InvalidExpressionException {
        if (logger.isInfoEnabled()) {
            logger.info("{}: TopNByField={}, limit={}, q={}, f={}", span, name, size, q, f);
        }
        final GroupingConsumer consumer = GroupingConsumer.create(name);
        search(span, q, f, consumer);
        return consumer.result(size);
    }

    /**
     * Looks for the archive file covering the guid's time in seconds. It returns null when no file
     * matches; otherwise it searches only that file.
     */
    @Override
    public Event readEvent(EventGuid guid) throws IOException {
        SymcArchiveFile f = browser.findSarFile(guid.getTimeInSec());
        if (f == null) return null;
        return new SingleEventFinder(browser.getArchiveHome(), f).findEvent(guid);
    }

    @Override
    public Event readEvent(String id) throws IOException {
        return readEvent(new EventGuid(id));
    }

    @Override
    public Iterator<SymcArchiveFile> fileIterator() {
        return browser.fileIterator();
    }

    @Override
    public Iterator<SymcArchiveFile> fileIterator(TimeSpan ts) {
        return browser.fileIterator(ts);
    }

    /**
     * No files gives an empty list and a single file gives this finder itself; otherwise each file
     * gets its own ArchiveFinder.
     */
    @Override
    public final Collection<EventFinder> split() throws IOException {
        int size = browser.numberOfFiles();
        switch (size) {
            case 0: return Collections.emptyList();
            case 1: return Collections.singletonList(this);
            default:
                return finders(fileIterator(), size);
        }
    }

    /**
     * The count in the switch covers the whole archive, not just ts. With one file this finder is
     * returned without checking ts; with more, the list holds only the files the ts iterator
     * yields, possibly none.
     */
    @Override
    public final Collection<EventFinder> split(TimeSpan ts) throws IOException {
        int size = browser.numberOfFiles();
        switch (size) {
            case 0: return Collections.emptyList();
            case 1: return Collections.singletonList(this);
            default:
                return finders(fileIterator(ts), size);
        }
    }

    @Override
    public final void scanArchive() {
        browser.scanArchive();
    }

    /**
     * The empty array tells ArchiveFinderCheckpoint that a plain finder has nothing to save.
     */
    @Override
    public ArchiveFinderCheckpoint.Checkpoint[] checkpoint() {
        return ArchiveFinderCheckpoint.None;
    }

    @Override
    public String toString() {
        return browser.toString();
    }

    /**
     * Opens a new ArchiveFinder on each file's path; size only presizes the list. The first
     * failure ends the loop with an IOException.
     */
    private static ArrayList<EventFinder> finders(Iterator<SymcArchiveFile> itr, int size) throws IOException {
        ArrayList<EventFinder> finders = new ArrayList<>(size);
        while (itr.hasNext()) {
            finders.add(new ArchiveFinder(itr.next().getPath()));
        }
        return finders;
    }
}
