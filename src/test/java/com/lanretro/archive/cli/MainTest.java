/*
 * Tests bin/archive without -x by calling Main.main on the shared sample archive with standard
 * output captured, and runs the paths that exit with code 1 in a child JVM. It covers the
 * key=value listing, CSV, one-line and pretty JSON, time spans, column files, separators, limits
 * and queries, copying matches into a new archive with -o, redirected output, and merging several
 * archives in time order. machines turns JSON-lines output into a list of machine names so that
 * order can be compared.
 */
package com.lanretro.archive.cli;

import static com.lanretro.archive.Fixtures.T0;
import static com.lanretro.archive.Fixtures.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.archive.Fixtures;
import com.lanretro.archive.utils.JsonParser;
import com.lanretro.archive.utils.TimeUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * bin/archive without -x: Main.main with standard output captured.
 */
class MainTest extends SampleArchiveTest {
    static String main(String... args) throws Exception {
        return Fixtures.stdout(() -> Main.main(args));
    }

    /** The machine field of each JSON line, in order. */
    static List<Object> machines(String jsonLines) {
        // Each line is parsed on its own, so this fits only the -json form, which writes one
        // object per line.
        return jsonLines.lines().map(line -> ((Map<?, ?>) JsonParser.parse(line)).get("machine"))
            .collect(Collectors.toList());
    }

    @Test
    void helpPrintsUsage() throws Exception {
        assertTrue(main("-h").contains("Usage: bin/archive [options]"));
    }

    @Test
    void printsEventsWithinSpanColumnsAndSeparator() throws Exception {
        String all = main("-a", home);
        assertEquals(12, count(all, "# "));
        // Each event opens with a "# n: time" header counted from 1, followed by key=value lines
        // in which strings are quoted and numbers are not.
        assertTrue(all.startsWith("# 1: " + TimeUtils.toString(T0) + System.lineSeparator() + "action=\"allow\""));
        assertTrue(all.contains("destination_port=80"));

        // start inclusive, end exclusive: 08:10:00 and 08:25:30, not 08:40:00
        String span = main("-a", home, "-s", "12/01/26 08:10:00 UTC", "-e", "12/01/26 08:40:00 UTC", "-S", ",");
        // With -S the fields of one event share a line, so two lines mean two events.
        assertEquals(2, span.lines().count());
        assertTrue(span.lines().findFirst().get().contains(",machine=\"web-02\","));

        Path columns = dir.resolve("columns.txt");
        Files.writeString(columns, "# columns\nmachine,destination_port\n");
        String fixed = main("-a", home, "-N", "1", "-C", columns.toString());
        // The column file's # line is skipped and time comes first; in this form the header count
        // starts at 0 and the event ends in a blank line.
        assertEquals("# 0: " + TimeUtils.toString(T0) + "\ntime=" + TimeUtils.toString(T0)
            + "\nmachine=\"web-01\"\ndestination_port=80\n\n", fixed.replace(System.lineSeparator(), "\n"));
    }

    @Test
    void withoutArchiveExitsWithUsage() throws Exception {
        String[] run = Fixtures.java(Main.class);
        // With no arguments Main exits with 1, writing the error on standard error and the usage
        // on standard output.
        assertEquals("1", run[0]);
        assertTrue(run[2].contains("Archive home folder is required."));
        assertTrue(run[1].contains("Usage: bin/archive"));
    }

    @Test
    void queryAnswersThroughIndexes() throws Exception {
        String out = main("-a", home, "-json", "-q",
            "destination_ip =\"192.168.1.1\" and (destination_port = 80 or destination_port = 8080)");
        // Four events match, and they come back in time order.
        assertEquals(List.of("web-01", "web-02", "web-02", "WEB-01"), machines(out));
    }

    @Test
    void malformedQueryExitsWithError() throws Exception {
        String[] run = Fixtures.java(Main.class, "-a", home, "-q", "machine = ");
        assertEquals("1", run[0]);
        // "machine = " is 10 characters long, so the end of the string is reported at 10.
        assertTrue(run[2].contains("Illegal character (EOS) at 10"), run[2]);

        // a failure while running, here a start time that does not parse
        assertEquals("1", Fixtures.java(Main.class, "-a", home, "-s", "noon")[0]);
    }

    @Test
    void csvOutput() throws Exception {
        Path columns = dir.resolve("csv-columns.txt");
        Files.writeString(columns, "machine, destination_port");
        List<String> fixed = main("-a", home, "-N", "2", "-c", "-S", ",", "-C", columns.toString()).lines()
            .collect(Collectors.toList());
        // -c writes a header of time plus the columns, dropping the spaces after commas in the
        // column file; times are quoted text and numbers are bare. The second event is at T0 plus
        // 595,000 ms.
        assertEquals(List.of("time,machine,destination_port",
            "\"" + TimeUtils.toString(T0) + "\",\"web-01\",80",
            "\"" + TimeUtils.toString(T0 + 595000) + "\",\"web-02\",8080"), fixed);

        // without columns the names seen come last
        List<String> all = main("-a", home, "-N", "1", "-c", "-S", ";").lines().collect(Collectors.toList());
        // One event gives its data line first and then the header line.
        assertEquals(2, all.size());
        assertTrue(all.get(0).startsWith("\"" + TimeUtils.toString(T0) + "\";"));
        assertTrue(all.get(0).contains(";\"web-01\";"));
        assertTrue(all.get(1).startsWith("time;") && all.get(1).contains(";machine;"));
    }

    @Test
    void jsonOutputNestsDottedKeys() throws Exception {
        String lines = main("-a", home, "-json");
        assertEquals(12, lines.lines().count());
        Map<?, ?> first = (Map<?, ?>) JsonParser.parse(lines.lines().findFirst().get());
        assertEquals(TimeUtils.toIso8601String(T0), first.get("log_time"));
        // Each line gets log_time as ISO text of the event time, and dotted keys become nested
        // objects such as geo and user.
        assertEquals(Map.of("country", "US"), first.get("geo"));
        assertEquals(Map.of("name", "alice", "domain", "corp"), first.get("user"));

        String pretty = main("-a", home, "-N", "1", "-j");
        // -j prints one object over several lines with a two-space indent.
        assertTrue(pretty.contains("\n  \"geo\" : {\n    \"country\" : \"US\"\n  },"), pretty);
    }

    @Test
    void limitAndZeroLimit() throws Exception {
        // -N 3 keeps the first three events in time order.
        assertEquals(List.of("web-01", "web-02", "db-01"), machines(main("-a", home, "-json", "-N", "3")));

        String[] run = Fixtures.java(Main.class, "-a", home, "-N", "0");
        assertEquals("1", run[0]);
        assertTrue(run[2].contains("Invalid number of events: 0. N must be greater than 0."));
    }

    @Test
    void writesNewArchive() throws Exception {
        String out = dir.resolve("out").toString();
        main("-a", home, "-o", out, "-q", "machine like \"db\"");
        assertEquals(List.of("db-01", "db-01", "db-01"), machines(main("-a", out, "-json")));
        // -o copies the events the query matches into a new archive with the same indexed-field
        // file, and the copy answers queries of its own.
        assertEquals(Files.readString(Path.of(home, "indexed_event_fields.txt")),
            Files.readString(Path.of(out, "indexed_event_fields.txt")));
        assertEquals(List.of("db-01"), machines(main("-a", out, "-json", "-q", "destination_port = 1024")));

        // -t with nothing found writes nothing, without an error
        String[] none = Fixtures.java(Main.class, "-a", home, "-o", dir.resolve("none").toString(), "-t", "-q", "machine = \"none\"");
        // The standard error text is passed as the assertion message, so a failure shows it.
        assertEquals("0", none[0], none[2]);
        assertFalse(none[2].contains("Error"), none[2]);

        // a folder that is not empty is refused
        main("-a", home, "-o", out);
        // The copy still holds only the 3 events from the first write.
        assertEquals(3, main("-a", out, "-json").lines().count());

        // -m out of range and a missing -i file write nothing
        String m = dir.resolve("out-m").toString();
        main("-a", home, "-o", m, "-m", "0");
        String i = dir.resolve("out-i").toString();
        main("-a", home, "-o", i, "-i", dir.resolve("missing.txt").toString());
        assertFalse(Files.exists(Path.of(i, "indexed_event_fields.txt")));
        // Files.walk counts the starting folder itself, so 1 means -m 0 left the output folder
        // empty.
        try (var files = Files.walk(Path.of(m))) {
            assertEquals(1, files.count());
        }

        // -i index file; -t with -T rewrites the time fields, -l lowercases the names
        Path index = dir.resolve("index.txt");
        Files.writeString(index, "machine\n");
        String upper = dir.resolve("upper").toString();
        try (ArchiveWriter writer = new ArchiveWriter(Archive.configure(Path.of(upper), Map.of()))) {
            writer.init(T0);
            // The field names are capitalised, and the two events are 300 ms apart.
            writer.write(T0, Map.of("Machine", "A", "Stamp", "x"));
            writer.write(T0 + 300, Map.of("Machine", "B", "Stamp", "x"));
        }
        String lower = dir.resolve("lower").toString();
        // started is taken before the copy; the check below allows 290 ms, just under the 300 ms
        // gap between the two events.
        long started = System.currentTimeMillis();
        main("-a", upper, "-o", lower, "-i", index.toString(), "-t", "-T", "Stamp", "-l");
        // the replay waits for each event's shifted time, which the -T fields take
        assertTrue(System.currentTimeMillis() - started >= 290);
        // -i sets the indexed fields to the file's content.
        assertEquals("machine\n", Files.readString(Path.of(lower, "indexed_event_fields.txt")));
        List<Map<?, ?>> events = main("-a", lower, "-json").lines()
            .map(line -> (Map<?, ?>) JsonParser.parse(line)).collect(Collectors.toList());
        Map<?, ?> event = events.get(0);
        assertEquals("A", event.get("machine"));
        assertFalse(event.containsKey("Stamp"));
        // -l turns Machine and Stamp into machine and stamp; the stamps keep the 300 ms gap, and
        // the first lies within a second of its log_time.
        long stamp = ((Number) event.get("stamp")).longValue();
        assertEquals(300, ((Number) events.get(1).get("stamp")).longValue() - stamp);
        assertTrue(Math.abs(TimeUtils.toTime(event.get("log_time")) - stamp) < 1000);
        // The query value a finds the event stored as A.
        assertEquals(List.of("A"), machines(main("-a", lower, "-json", "-q", "machine = \"a\"")));
    }

    @Test
    void redirectAndDiskUsage() throws Exception {
        Path file = dir.resolve("redirected.txt");
        String out = Fixtures.stdout(() -> Main.main(new String[] { "-a", home, "-N", "1", "-D", "-r", file.toString() }));
        // -r sends all output to the file, so nothing reaches standard output, and -D puts the
        // disk usage first.
        assertEquals("", out);
        String text = Files.readString(file);
        assertTrue(text.startsWith("Total space: "));
        assertTrue(text.contains("machine=\"web-01\""));
    }

    @Test
    void severalArchivesMergeInTimeOrder() throws Exception {
        Path other = dir.resolve("multi/second");
        try (ArchiveWriter writer = new ArchiveWriter(Archive.configure(other, Map.of(Archive.Index, "machine")))) {
            writer.init(T0 + 1000);
            writer.write(T0 + 1000, Map.of("machine", "second-1"));
            writer.write(T0 + 1800_000, Map.of("machine", "second-2"));
        }
        List<Object> expected = List.of("web-01", "second-1", "web-02", "db-01", "second-2", "web-01");
        List<Object> listed = machines(main("-a", home + "," + other, "-json", "-N", "6"));
        // The second archive's events, at T0 plus 1,000 and 1,800,000 ms, interleave with the
        // sample's web-02 at 595,000 ms and db-01 at 1,525,000 ms.
        assertEquals(expected, listed);

        Fixtures.sample(dir.resolve("multi/first"));
        // Naming the parent folder finds both archives under it and gives the same six events.
        assertEquals(expected, machines(main("-a", dir.resolve("multi").toString(), "-json", "-N", "6")));
    }
}
