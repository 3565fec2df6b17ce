/*
 * Tests three library pieces without the command line: CSV export from a small archive written by
 * hand, reading JSON event files, and checkpoints that let a finder resume where an earlier run
 * stopped. Each archive is written through ArchiveWriter after init and is closed by
 * try-with-resources before anything reads it. The checkpoint tests read a few events, save, then
 * load a new ArchiveFinderCheckpoint and check which events come next.
 */
package com.lanretro.archive;

import static com.lanretro.archive.Fixtures.T0;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ArchiveCsvExport, JsonEventInput and ArchiveFinderCheckpoint.
 */
class LibraryTest {
    /**
     * JUnit gives each test its own empty folder, so archives and checkpoint files never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    /**
     * The size check runs before read, so no event past the n-th is consumed; the checkpoint tests
     * depend on this because they save the position of the last event read. A null from read stops
     * the loop early with fewer than n values.
     */
    static List<Object> machines(EventInput in, int n) throws Exception {
        List<Object> machines = new ArrayList<>();
        for (Event e; machines.size() < n && (e = in.read()) != null; ) {
            machines.add(e.get("machine"));
        }
        return machines;
    }

    @Test
    void csvExportWithHeaderFooterQuotesAndDates() throws Exception {
        Path home = dir.resolve("dates");
        try (ArchiveWriter writer = new ArchiveWriter(Archive.configure(home, Map.of()))) {
            writer.init(T0);
            writer.write(T0, Map.of("name", "a", "when", new Date(T0), "n", 1));
            writer.write(T0 + 1000, Map.of("name", "say \"b\"", "n", 2));
        }
        ArchiveCsvExport export = new ArchiveCsvExport(ArchiveCsvExport.createEvent(home.toString()), "name", "when", "n");
        export.setPrintHeader(true);
        export.setPrintFooter(true);
        export.setQuoteString(true);
        export.setFieldSeparator(";");
        export.setDateFormat("yyyy");
        String out = Fixtures.stdout(export::run);
        // The second event has no when field, so its cell stays empty, and its quotes are doubled
        // inside the quoted string while n stays unquoted; the footer repeats the header and the
        // output has no final newline.
        assertEquals("name;when;n\n\"a\";2026;1\n\"say \"\"b\"\"\";;2\nname;when;n", out);
    }

    @Test
    void jsonInputReadsObjectsAndArrays() throws Exception {
        Path file = dir.resolve("events.json");
        Files.writeString(file, "{\"machine\": \"a\", \"n\": 1}\n[{\"machine\": \"b\"}, {\"machine\": \"c\", \"geo\": {\"x\": 1.5}}]\n");
        JsonEventInput in = new JsonEventInput(file.toFile());
        Event first = in.read();
        assertEquals(Map.of("machine", "a", "n", 1), first.getMap());
        assertEquals(1, first.id());
        // Events without a time field take the file's modification time, and ids count from 1.
        assertEquals(file.toFile().lastModified(), first.getTime());
        assertEquals(List.of("b", "c"), machines(in, 5));
        // After the last event a further read throws EOFException, while a file holding only an
        // empty array gives null on the first read.
        assertThrows(EOFException.class, in::read);

        Files.writeString(file, "[]");
        assertNull(new JsonEventInput(file.toFile()).read());
    }

    @Test
    void checkpointResumesAfterLastEventRead() throws Exception {
        Path home = Fixtures.sample(dir.resolve("one"));
        ArchiveFinderCheckpoint checkpoint = new ArchiveFinderCheckpoint(dir);
        checkpoint.load();
        // with no finder yet there is nothing to save
        checkpoint.save();
        EventFinder finder = checkpoint.create(home);
        try (EventInput in = finder.createEventInput(finder.getArchiveTimeSpan())) {
            assertEquals(List.of("web-01", "web-02", "db-01"), machines(in, 3));
        }
        checkpoint.save();
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) com.lanretro.archive.utils.JsonParser.parse(
            Files.readAllBytes(dir.resolve("archive-checkpoint.json")))).get("checkpoints")).get(home.toString());
        // The position is saved under the archive's path and names db-01, the third event read: T0
        // plus 1,525,000 ms, uid 2.
        assertEquals(Map.of("event_time", 1796113530000L, "event_uid", 2), saved);

        // The resumed checkpoint is given the file itself rather than its folder, and create takes
        // the home as a String; reading starts after db-01.
        ArchiveFinderCheckpoint resumed = new ArchiveFinderCheckpoint(dir.resolve("archive-checkpoint.json"));
        resumed.load();
        EventFinder again = resumed.create(home.toString());
        try (EventInput in = again.createEventInput(again.getArchiveTimeSpan())) {
            assertEquals(List.of("web-01", "test-box"), machines(in, 2));
        }
    }

    @Test
    void checkpointOverSeveralArchivesMovesOnlyOnAcknowledgedEvents() throws Exception {
        Fixtures.sample(dir.resolve("archives/a"));
        Path b = dir.resolve("archives/b");
        try (ArchiveWriter writer = new ArchiveWriter(Archive.configure(b, Map.of(Archive.Index, "machine")))) {
            writer.init(T0 + 1000);
            writer.write(T0 + 1000, Map.of("machine", "b-1"));
            writer.write(T0 + 700_000, Map.of("machine", "b-2"));
        }
        ArchiveFinderCheckpoint checkpoint = new ArchiveFinderCheckpoint(dir);
        checkpoint.load();
        EventFinder finder = checkpoint.create(dir.resolve("archives"));
        try (EventInput in = finder.createEventInput(finder.getArchiveTimeSpan())) {
            assertEquals(List.of("web-01", "b-1", "web-02"), machines(in, 3));
            // Saving while the input is still open records web-02 and b-1; on resume each archive
            // continues from its own position, so b-2 at T0 plus 700,000 ms comes before db-01 at
            // T0 plus 1,525,000 ms.
            checkpoint.save();
        }

        ArchiveFinderCheckpoint resumed = new ArchiveFinderCheckpoint(dir);
        resumed.load();
        EventFinder again = resumed.create(dir.resolve("archives"));
        try (EventInput in = again.createEventInput(again.getArchiveTimeSpan())) {
            assertEquals(List.of("b-2", "db-01", "web-01"), machines(in, 3));
        }
    }
}
