/*
 * Drives the interactive finder, Main with -x, by writing menu commands and their answers to
 * standard input one per line, and checks the printed results against the shared sample archive.
 * The commands covered print and look up events, set verbosity, count, search, rank and group
 * values, build time histograms, list archives and fields, and move the time span.
 */
package com.lanretro.archive.cli;

import static com.lanretro.archive.Fixtures.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.archive.Fixtures;

import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * bin/archive -x: the interactive finder reading its commands from standard input.
 */
class FinderInteractiveTest extends SampleArchiveTest {
    /** Runs the commands, then q, and returns what was printed after the menu. */
    static String run(String commands) throws Exception {
        // q is appended so the loop ends, and the endsWith check fails if the session stops before
        // quitting.
        String out = Fixtures.stdout(commands + "q\n", () -> Main.main(new String[] { "-a", home, "-x" }));
        assertTrue(out.endsWith("Good bye" + System.lineSeparator()), out);
        // 7 is the length of "q  quit", so the result starts just after the first menu; menus
        // printed later stay in it.
        return out.substring(out.indexOf("q  quit") + 7);
    }

    @Test
    void timeDistribution() throws Exception {
        String out = run("d\n4\n");
        assertTrue(out.contains("time                      seconds      events        rate"));
        // One line covers 11,396 seconds and all 12 events, and 12 over 11,396 shows as a rate of
        // 0.
        assertTrue(Pattern.compile("---------------------\\R.* 11,396 +12 +0").matcher(out).find(), out);
    }

    @Test
    void printOneEventByUuid() throws Exception {
        Matcher uid = Pattern.compile("uid: (\\S+)").matcher(run("p\n4\n"));
        for (int i = 0; i < 4; i++) assertTrue(uid.find());
        // The fourth uid found belongs to the fourth event, and u prints that event alone.
        String out = run("u\n" + uid.group(1) + "\n");
        assertTrue(out.contains("# time: 2026-12-01T08:40:00.000Z, uid: " + uid.group(1)), out);
        assertTrue(out.contains("destination_ip: \"10.1.4.21\""), out);
        assertEquals(1, count(out, "# time:"));
    }

    @Test
    void printAtEachVerboseLevel() throws Exception {
        String full = run("p\n2\n");
        assertEquals(2, count(full, "# time:"));
        assertTrue(full.contains("machine: \"web-01\"\n") && full.contains("user:\n  name: \"alice\""), full);
        // The default level prints each event's header and fields, level 1 only the headers, and
        // level 0 no events but still the count found.
        String headers = run("v\n1\np\n3\n");
        assertEquals(3, count(headers, "# time:"));
        assertFalse(headers.contains("machine:"));
        String none = run("v\n0\np\n3\n");
        assertEquals(0, count(none, "# time:"));
        assertTrue(none.contains("Found 3 events"));
    }

    @Test
    void countAndParallelCount() throws Exception {
        String out = run("c\nmachine like \"web\"\ndestination_port = 80\nC\n\n\nc\n \n \n");
        // c, and then C with blank answers, both find the 3 events, so within one session a blank
        // answer keeps the earlier query and filter; answers of a single space clear them, and c
        // then counts all 12.
        assertEquals(2, count(out, "Found 3 events"), out);
        assertTrue(out.contains("Found 12 events"), out);
    }

    @Test
    void searchWithQueryFilterAndLimit() throws Exception {
        String out = run("s\nevent_id = 1001\nmachine != \"web-02\"\n\n");
        assertEquals(4, count(out, "# time:"));
        assertEquals(0, count(out, "\"web-02\""));
        // A space clears the filter and 2 caps the results at two.
        assertEquals(2, count(run("s\nevent_id = 1001\n \n2\n"), "# time:"));
        // a filter alone checks every event, so it finds the one without a user
        String absent = run("s\n \nuser = null\n\n");
        assertEquals(1, count(absent, "# time:"));
        assertTrue(absent.contains("machine: \"WEB-01\""));
    }

    @Test
    void topValues() throws Exception {
        String top = run("t\nmachine\n10\n");
        // t ranks one field's values over all 12 events, up to 10; T asks for a query and a filter
        // before the limit.
        assertTrue(top.contains("2: test-box"), top);
        assertTrue(top.contains("Found 12 events"), top);
        String query = run("T\nmachine\nevent_id = 1002\n\n10\n");
        assertTrue(query.contains(" 1)            2: db-01"), query);
        assertTrue(query.contains(" 2)            1: test-box"), query);
    }

    @Test
    void groupByAndParallelGroupBy() throws Exception {
        String out = run("g\nmachine,event_id\nevent_id = 1003\n\n\nG\n\n\n\n\n");
        // The same group appears both as a flat count-and-map line and as nested JSON of value,
        // count and groups.
        assertTrue(out.contains("1: {machine=test-box, event_id=1003}"), out);
        assertTrue(out.contains("{\"value\":\"test-box\",\"count\":1,\"groups\":[{\"value\":1003,\"count\":1}]}"), out);
        assertTrue(out.contains("{\"value\":\"Web-03\",\"count\":1,\"groups\":[{\"value\":1003,\"count\":1}]}"), out);
    }

    @Test
    void timeHistogram() throws Exception {
        String out = run("h\nmachine\n1h\nevent_id = 1002\n\n\n");
        // Slots of 1h start at T0 and step by 3,600,000 ms (1796112005000, 1796115605000,
        // 1796119205000), and each slot shows its count and then its top values as JSON.
        assertTrue(out.contains("(1796112005000): 1\n[{\"value\":\"db-01\",\"count\":1}]"), out);
        assertTrue(out.contains("(1796115605000): 0\n[]"), out);
        assertTrue(out.contains("(1796119205000): 2\n"), out);
        String counts = run("h\n\n30m\n\n\n");
        // without fields or query the span is cut into equal slots from the time index
        assertEquals(7, count(counts, " UTC (17961"), counts);
        assertTrue(counts.contains("(1796112005000): 3\n") && counts.contains("(1796121773000): 2\n"), counts);
    }

    @Test
    void archiveFilesAndArchives() throws Exception {
        String out = run("a\nA\n");
        // a lists the sample's 2 .sar files by full path, and A lists the archive home.
        assertEquals(2, count(out, ".sar"));
        assertTrue(out.contains(": " + Path.of(home, "2026", "12", "01", "1796112005000.sar")), out);
        assertTrue(out.contains(">" + home + "\n"), out);

        // an archive with no files before the sample
        Path empty = dir.resolve("no-files");
        try (ArchiveWriter writer = new ArchiveWriter(Archive.configure(empty, Map.of()))) {
            writer.init(Fixtures.T0);
        }
        // Archives go to -a as a comma-separated list, and the empty one adds no .sar line.
        String several = Fixtures.stdout("a\nq\n", () -> Main.main(new String[] { "-a", empty + "," + home, "-x" }));
        assertEquals(2, count(several, ".sar"), several);
    }

    @Test
    void indexedFieldsFieldTableAndUsage() throws Exception {
        String out = run("f\nF\n\n\nU\n");
        // f lists the indexed fields in sorted order, not in the order they were configured; U
        // counts events per event id and per field, naming nested fields by dotted keys such as
        // user.name.
        assertTrue(out.contains(">destination_ip\ndestination_port\nevent_id\nmachine\n"), out);
        assertTrue(out.contains("1\tString\t4001\tI \tmachine"), out);
        assertTrue(out.contains("Number of events: 12"), out);
        assertTrue(out.contains("Connection denied\nEvent ID: 1002             total events:            3"), out);
        assertTrue(out.contains("user.name:            6"), out);
    }

    @Test
    void timeSpanCommands() throws Exception {
        String start = run("S\n12/01/26 10:00:00 UTC\np\n1\nE\n\np\n1\n");
        assertEquals(2, count(start, "# time: 2026-12-01T10:02:00.000Z"), start);
        // S takes a start time as text with a zone, and the first event from it is printed both
        // before and after E; E's blank answer keeps the end shown in brackets.
        assertTrue(start.contains("End time[12/01/26 11:10:01 UTC]"), start);
        // ISO text without a zone takes the default zone
        assertEquals(1, count(run("S\n2026-12-01T10:00:00.000000\np\n1\n"), "# time: 2026-12-01T10:02:00.000Z"));

        // After z the first event printed is the last logged one, the same time that R reports
        // below.
        assertTrue(run("z\np\n1\n").contains("# time: 2026-12-01T11:10:00.000Z"));
        String halves = run("m\np\n100\nr\nM\np\n100\n");
        // m and M each leave 6 of the 12 events in the span, with r between them.
        assertEquals(2, count(halves, "Found 6 events"), halves);
        String recent = run("R\n1h\np\n100\n");
        assertTrue(recent.contains("Last logged event: 2026-12-01T11:10:00.000Z"));
        // R with 1h finds 4 events.
        assertTrue(recent.contains("Found 4 events"), recent);
        // Two more menus follow the one that was cut off.
        assertEquals(2, count(run("?\n\n"), "q  quit"));
    }
}
