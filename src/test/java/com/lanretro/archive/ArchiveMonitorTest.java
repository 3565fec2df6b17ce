/*
 * Builds small archives with one file for each chosen day and then starts the monitor on them.
 * Each test polls the directory until the monitor has deleted down to the expected count, and then
 * compares the file names that remain. The names are numbers, so sorting them puts the oldest file
 * first. Each test stops the monitor in a finally block.
 */
package com.lanretro.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Archive.startMonitor(): retention and size quota delete the oldest files, keeping at least one.
 */
class ArchiveMonitorTest {
    @TempDir
    Path dir;

    static final long DAY = 24 * 3600_000L;

    /** Writes one file a day, days ago, and returns the archive. */
    Archive archive(Map<String, Object> conf, int... days) throws IOException {
        Archive archive = Archive.configure(dir, conf);
        // The time is rounded down to a whole second, so each day's time is an exact second.
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (int day : days) {
            // A separate writer for each day gives every day its own .sar file.
            try (ArchiveWriter writer = new ArchiveWriter(archive)) {
                writer.init(now - day * DAY);
                writer.write(now - day * DAY, Map.of("day", day, "text", "x".repeat(200)));
            }
        }
        return archive;
    }

    List<Long> remaining(int expected) throws Exception {
        // The loop polls up to 100 times, 100 ms apart, and then returns the final listing
        // whatever it holds so the assertion can show it.
        for (int i = 0; i < 100; i++) {
            try {
                List<Long> files = sarFiles();
                if (files.size() <= expected) return files;
            } catch (UncheckedIOException e) {
                // a file the monitor deleted during the walk
            }
            Thread.sleep(100);
        }
        return sarFiles();
    }

    List<Long> sarFiles() throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".sar"))
                .map(n -> Long.parseLong(n.substring(0, n.length() - 4))).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void deletesFilesPastRetentionOldestFirst() throws Exception {
        // With a retention of 3, the files from 10 and 5 days ago go and those from 2 and 1 day
        // ago stay.
        Archive archive = archive(Map.of(Archive.RETENTION_TIME, 3), 10, 5, 2, 1);
        List<Long> kept = sarFiles().subList(2, 4);
        archive.startMonitor();
        try {
            assertEquals(kept, remaining(2));
        } finally {
            archive.stopMonitor();
        }
    }

    @Test
    void keepsOneFileWhenAllAreOld() throws Exception {
        // All three files are older than a retention of 1, but the newest one, from 7 days ago,
        // must survive even after another 300 ms.
        Archive archive = archive(Map.of(Archive.RETENTION_TIME, 1), 9, 8, 7);
        List<Long> newest = sarFiles().subList(2, 3);
        archive.startMonitor();
        try {
            assertEquals(newest, remaining(1));
            Thread.sleep(300);
            assertEquals(newest, sarFiles());
        } finally {
            archive.stopMonitor();
        }
    }

    @Test
    void deletesOldestFilesOverSizeQuota() throws Exception {
        Archive archive = archive(Map.of(), 4, 3, 2, 1);
        List<Long> files = sarFiles();
        long size = Files.size(Files.walk(dir).filter(p -> p.toString().endsWith(".sar")).findFirst().get());
        // Every file holds one event of the same shape, so a quota of two and a half files leaves
        // room for only the two newest.
        archive.setMaxDiskUsage(size * 2 + size / 2);
        archive.startMonitor();
        try {
            assertEquals(files.subList(2, 4), remaining(2));
        } finally {
            archive.stopMonitor();
        }
    }
}
