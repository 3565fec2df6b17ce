/*
 * Checks that index-driven search returns exactly what a full read plus Evaluator filtering
 * returns, using one large archive written once in archive() and shared through the static finder
 * big. search and scan are the two paths being compared, and each collects field n, which equals
 * the write counter i and so identifies each event. The other tests cover span edges on the sample
 * fixture, newest-first reading through a negated span, the end of the background search thread
 * after an early close, and a field whose first index entry lies before the searched span.
 */
package com.lanretro.archive.search;

import static com.lanretro.archive.Fixtures.T0;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.archive.Event;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.Fixtures;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.Evaluator;
import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Parser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Index search against full evaluation on an archive of more than one chunk (over 128 blocks of
 * 256 events), name index entries, time-span edges and reverse reading.
 */
class IndexSearchTest {
    /**
     * At 256 events per block, 40,000 events fill 157 blocks, which is more than 128.
     */
    static final int EVENTS = 40_000;

    @TempDir
    static Path dir;

    static EventFinder big;

    @BeforeAll
    static void archive() throws Exception {
        Path home = dir.resolve("big");
        try (ArchiveWriter writer = new ArchiveWriter(Archive.configure(home, Map.of(Archive.Index, "host,port,n,ip")))) {
            writer.init(T0);
            for (int i = 0; i < EVENTS; i++) {
                Map<String, Object> map = new HashMap<>();
                // a few upper-case hosts lie in other blocks than the lower-case ones
                map.put("host", i % 5000 == 7 ? "HOST-" + (i / 300 + 50) : "host-" + (i / 300));
                map.put("port", i % 1000);
                map.put("n", i);
                map.put("ip", "10." + (i % 4) + "." + (i / 1000) + ".1");
                // Timestamps rise by 100 per event, so the event with n = k sits at T0 + 100k; the
                // late span below depends on this.
                writer.write(T0 + i * 100L, map);
            }
        }
        big = EventFinder.create(home);
    }

    static List<Integer> search(EventFinder finder, TimeSpan span, String query) throws Exception {
        List<Integer> found = new ArrayList<>();
        try (EventInput in = finder.search(span, query)) {
            for (Event e; (e = in.read()) != null; ) found.add(e.get("n"));
        }
        return found;
    }

    static List<Integer> scan(EventFinder finder, TimeSpan span, String query) throws Exception {
        Node root = Parser.parse(query);
        List<Integer> found = new ArrayList<>();
        try (EventInput in = finder.createEventInput(span)) {
            for (Event e; (e = in.read()) != null; ) {
                if (Evaluator.evaluate(root, e.getMap())) found.add(e.get("n"));
            }
        }
        return found;
    }

    @Test
    void indexSearchAgreesWithFullEvaluation() throws Exception {
        TimeSpan all = big.getArchiveTimeSpan();
        // Covers n 35000 through 35999: 3,500,000 / 100 gives the first, and 36000 falls on the
        // exclusive end.
        TimeSpan late = new TimeSpan(T0 + 3_500_000, T0 + 3_600_000);
        String[] queries = { "n = 39000", "n = 32000 or n = 100", "n = 100 or n = 32000", "host = \"host-3\"",
            "host = \"HOST-1\"", "host = \"host-50\"", "host match \"-13\"", "ip in 10.1.0.0/16", "host match \"^host-(1|100|120)$\"", "host like \"-13\"", "port in (5, 999)",
            "n in (0, 12345, 33000, 39999)", "n >= 39990 | n < 3", "host = \"host-110\" and port = 3",
            "port > 997 and (n < 1000 or n > 39000)", "n != 5 and n < 8", "host not in (\"host-0\")  and n < 400",
            "host not_like \"host-1\" and n < 20000", "host not_match \"-13\" and n > 38000" };
        for (String query : queries) {
            List<Integer> expected = scan(big, all, query);
            // A query that matches nothing would let the comparison pass trivially, so each query
            // must hit at least one event.
            assertTrue(!expected.isEmpty(), query);
            assertEquals(expected, search(big, all, query), query);
        }
        // a span that starts inside the last chunk
        assertEquals(scan(big, late, "port < 10"), search(big, late, "port < 10"));
        // The late span holds 1000 events whose ports take each value 0 to 999 once, so port >= 0
        // yields 1000, which pins both span bounds.
        assertEquals(1000, scan(big, late, "port >= 0").size());
    }

    static Set<Thread> searchThreads() {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A search thread is recognised by EventSearchStream.run on its stack; callers
            // subtract the threads that were already alive.
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(EventSearchStream.class.getName())
                && frame.getMethodName().equals("run"))) threads.add(thread);
        });
        return threads;
    }

    @Test
    void closingSearchEarlyEndsItsThread() throws Exception {
        Set<Thread> before = searchThreads();
        // port >= 0 matches every event, so the producer has far more results than the single read
        // consumes.
        try (EventInput in = big.search(big.getArchiveTimeSpan(), "port >= 0")) {
            in.read();
        }
        // the search thread, blocked on its full queue, ends once the stream is closed
        Set<Thread> left;
        // Thread exit happens asynchronously, so the check polls every 20 ms for up to ten seconds
        // instead of asserting at once.
        long until = System.currentTimeMillis() + 10_000;
        do {
            Thread.sleep(20);
            left = searchThreads();
            left.removeAll(before);
        } while (!left.isEmpty() && System.currentTimeMillis() < until);
        assertEquals(Set.of(), left);
    }

    @Test
    void spanStartIsInclusiveAndEndExclusive() throws Exception {
        EventFinder sample = EventFinder.create(Fixtures.sample(dir.resolve("sample")));
        // 08:10:00 up to 08:40:00: the event at 08:40:00 is out, the one at 08:10:00 is in
        TimeSpan span = new TimeSpan(T0 + 595_000, T0 + 2_395_000);
        List<Object> read = new ArrayList<>();
        try (EventInput in = sample.createEventInput(span)) {
            for (Event e; (e = in.read()) != null; ) read.add(e.get("machine"));
        }
        assertEquals(List.of("web-02", "db-01"), read);
        List<Object> found = new ArrayList<>();
        // This query is meant to match every event in the span, so any difference from the plain
        // read comes from how search handles the span.
        try (EventInput in = sample.search(span, "event_id != 0")) {
            for (Event e; (e = in.read()) != null; ) found.add(e.get("machine"));
        }
        assertEquals(read, found);
    }

    @Test
    void negatedSpanReadsNewestFirst() throws Exception {
        TimeSpan span = big.getArchiveTimeSpan();
        List<Integer> forward = new ArrayList<>();
        try (EventInput in = big.createEventInput(span)) {
            // Inserting at the front reverses the forward read, giving the newest-first order
            // expected from the negated span.
            for (Event e; (e = in.read()) != null; ) forward.add(0, e.get("n"));
        }
        List<Integer> reverse = new ArrayList<>();
        try (EventInput in = big.createEventInput(span.negate())) {
            for (Event e; (e = in.read()) != null; ) reverse.add(e.get("n"));
        }
        // The size check stops both reads from losing the same events and still comparing equal.
        assertEquals(EVENTS, forward.size());
        assertEquals(forward, reverse);
    }

    @Test
    void fieldOfLaterIndexEntryFoundFromSpanAfterFirstEntry() throws Exception {
        Path home = dir.resolve("entries");
        try (ArchiveWriter writer = new ArchiveWriter(Archive.configure(home, Map.of(Archive.Index, "a,b,c")))) {
            // each flush closes a chunk, so each field first appears in its own name index entry
            writer.init(T0);
            writer.write(T0, Map.of("a", 1));
            writer.flush(T0 + 20_000);
            writer.write(T0 + 30_000, Map.of("b", 1));
            writer.flush(T0 + 50_000);
            writer.write(T0 + 60_000, Map.of("c", 1, "n", 3));
        }
        EventFinder finder = EventFinder.create(home);
        TimeSpan span = new TimeSpan(T0 + 10_000, T0 + 100_000);
        // The span starts at T0 + 10000, after the entry where a first appears, but c first
        // appears only in the third entry at T0 + 60000. Search must still reach it and return n =
        // 3.
        assertEquals(List.of(3), search(finder, span, "c = 1"));
    }
}
