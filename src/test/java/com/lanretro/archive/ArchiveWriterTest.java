/*
 * Configures an archive in a temporary directory and drives an ArchiveWriter through init, write,
 * flush and close. A listener records each archive file that is created and closed. Each test then
 * checks the file names, what the listener was told, and the events that EventFinder can read back
 * across the whole archive time span.
 */
package com.lanretro.archive;

import static com.lanretro.archive.Fixtures.T0;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archive.configure + ArchiveWriter: the files written, rollover and the listener.
 */
class ArchiveWriterTest {
    @TempDir
    Path dir;

    /**
     * Records listener calls in order, for example "created 1796112005000.sar".
     */
    final List<String> told = new ArrayList<>();

    ArchiveWriter writer(Map<String, Object> conf) throws IOException {
        ArchiveWriter writer = new ArchiveWriter(Archive.configure(dir, conf));
        writer.setListener(new ArchiveListener() {
            @Override public void archiveCreated(Path path) { told.add("created " + path.getFileName()); }
            @Override public void archiveClosed(Path path) { told.add("closed " + path.getFileName()); }
        });
        return writer;
    }

    List<String> files() throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted()
                .collect(Collectors.toList());
        }
    }

    /**
     * Counts events by reading the archive's whole time span through EventFinder.
     */
    long events() throws IOException {
        EventFinder finder = EventFinder.create(dir);
        long n = 0;
        try (EventInput in = finder.createEventInput(finder.getArchiveTimeSpan())) {
            while (in.read() != null) n++;
        }
        return n;
    }

    @Test
    void writesDataAndIndexFilesAndTellsTheListener() throws IOException {
        try (ArchiveWriter writer = writer(Map.of(Archive.Index, List.of("host")))) {
            writer.init(T0);
            writer.write(T0, Map.of("host", "a", "n", 1));
            // An event with no fields is still stored and counted.
            writer.write(T0 + 1000, Map.of());
            writer.write(T0 + 2000, Map.of("host", "c", "n", 3));
            // The flush starts no new file, so the listener reports only one created and closed
            // pair.
            writer.flush(T0 + 20_000);
            writer.write(T0 + 30_000, Map.of("host", "b", "n", 2));
        }
        // One set of files is named after the time given to init.
        assertEquals(List.of("1796112005000.ndx", "1796112005000.sar", "1796112005000.tdx",
            "1796112005000.vdx", "indexed_event_fields.txt"), files());
        assertEquals(List.of("created 1796112005000.sar", "closed 1796112005000.sar"), told);
        assertEquals(4, events());
    }

    @Test
    void rollsOverOnAgeAndWhenTimeGoesBack() throws IOException {
        try (ArchiveWriter writer = writer(Map.of(Archive.MAX_FILE_TIME, 1))) {
            writer.init(T0);
            writer.write(T0, Map.of("n", 1));
            // At 59 s the file is still within a MAX_FILE_TIME of 1, while 60 s starts the file
            // named T0+60000.
            writer.write(T0 + 59_000, Map.of("n", 2));
            writer.write(T0 + 60_000, Map.of("n", 3));
            // A time earlier than the current file's start opens another file named T0+30000.
            writer.write(T0 + 30_000, Map.of("n", 4));
        }
        assertEquals(List.of("created 1796112005000.sar", "closed 1796112005000.sar",
            "created 1796112065000.sar", "closed 1796112065000.sar",
            "created 1796112035000.sar", "closed 1796112035000.sar"), told);
        assertEquals(12, files().size());
        assertEquals(4, events());

        // newest first from 08:01:06 back to 08:00:45: the file started at 08:00:35 has nothing so
        // late, and the older file before it still gives n = 2
        EventFinder finder = EventFinder.create(dir);
        try (EventInput in = finder.createEventInput(new TimeSpan(T0 + 40_000, T0 + 61_000).negate())) {
            assertEquals(3, (int) in.read().get("n"));
            assertEquals(2, (int) in.read().get("n"));
        }
    }

    @Test
    void rollsOverOnSize() throws IOException {
        // A fixed seed makes the data the same on every run; 1500 random bytes become 2000 Base64
        // characters, about 2 MB over 1000 events.
        Random random = new Random(1);
        byte[] bytes = new byte[1500];
        try (ArchiveWriter writer = writer(Map.of(Archive.MAX_FILE_SIZE, 1))) {
            writer.init(T0);
            for (int i = 0; i < 1000; i++) {
                random.nextBytes(bytes);
                writer.write(T0 + i, Map.of("data", Base64.getEncoder().encodeToString(bytes)));
            }
        }
        // Two created and closed pairs mean exactly one rollover.
        assertEquals(4, told.size(), told.toString());
        // Every event lies within a second of T0, so the second file's name shares T0's leading
        // digits.
        assertTrue(told.get(2).startsWith("created 17961120"), told.toString());
        assertEquals(1000, events());
    }

    @Test
    void cutsStringsToWhatTheirLengthHolds() throws IOException {
        // a value over the 65535 bytes that its length holds is cut there, and the next event
        // still reads
        try (ArchiveWriter writer = writer(Map.of())) {
            writer.init(T0);
            writer.write(T0, Map.of("text", "x".repeat(65_536)));
            writer.write(T0 + 1, Map.of("text", "y"));
        }
        List<Integer> lengths = new ArrayList<>();
        EventFinder finder = EventFinder.create(dir);
        try (EventInput in = finder.createEventInput(finder.getArchiveTimeSpan())) {
            for (Event e; (e = in.read()) != null; ) {
                lengths.add(((String) e.get("text")).length());
            }
        }
        assertEquals(List.of(65_535, 1), lengths);
    }

    @Test
    void removesEmptyFiles() throws IOException {
        // An init with no writes leaves only the field list file, and the listener hears of the
        // creation but not a close.
        try (ArchiveWriter writer = writer(Map.of(Archive.Index, "host"))) {
            writer.init(T0);
        }
        assertEquals(List.of("indexed_event_fields.txt"), files());
        assertEquals(List.of("created 1796112005000.sar"), told);

        // a first chunk of events without fields keeps the name index's version
        try (ArchiveWriter writer = writer(Map.of(Archive.Index, "host"))) {
            writer.init(T0);
            writer.write(T0, Map.of());
            writer.flush(T0 + 20_000);
            writer.write(T0 + 30_000, Map.of("host", "b"));
        }
        assertEquals(2, events());
    }
}
