/*
 * Runs ArchiveExporter.main on the shared sample archive and checks its text reports: the file
 * summary, reported against counted events, the dumps chosen by -T, -N, -V and -S, the field table
 * and field index, and export of events to a file. Output is captured through Fixtures.stdout, and
 * the usage and error paths run in a child JVM so that their exit code can be read.
 */
package com.lanretro.archive.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.archive.Fixtures;
import com.lanretro.archive.utils.TimeUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * ArchiveExporter.main with standard output captured.
 */
class ArchiveExporterTest extends SampleArchiveTest {
    static String export(String... args) throws Exception {
        return Fixtures.stdout(() -> ArchiveExporter.main(args));
    }

    @Test
    void summary() throws Exception {
        String out = export("-a", home, "-s");
        assertTrue(out.contains("Number of files : 2"), out);
        // The sample's 12 events lie in two files, 7 in the first, which is named by its start
        // time T0; 7 events over 6296 seconds shows as 0 eps.
        assertTrue(Pattern.compile("1796112005000.sar\t\\d+ bytes, 7 events, 6296 secs, 0 eps").matcher(out).find(), out);
        assertTrue(out.contains("Total number of events: 12"), out);
    }

    @Test
    void reportedAndCountedEvents() throws Exception {
        String out = export("-a", home, "-c");
        // The reported and counted figures agree for both files, at 7 and 5.
        assertTrue(out.contains("reported=7 counted=7 events"), out);
        assertTrue(out.contains("reported=5 counted=5 events"), out);
    }

    @Test
    void dumpsIndexAndDataFiles() throws Exception {
        String tdx = export("-a", home, "-T");
        assertTrue(tdx.contains("Start time: " + TimeUtils.toIso8601String(Fixtures.T0)), tdx);
        assertTrue(tdx.contains("    0:          1          0"), tdx);
        String ndx = export("-a", home, "-N");
        assertTrue(ndx.contains("Version: 40003"), ndx);
        assertTrue(ndx.contains("3\tInteger\t5003\tI \tdestination_port"), ndx);
        String vdx = export("-a", home, "-V");
        assertTrue(vdx.contains("[0]@0:3 192.168.1.1"), vdx);
        assertTrue(vdx.contains("[0]@0:2 5432"), vdx);
        String sar = export("-a", home, "-S");
        assertTrue(sar.contains("  0        0:   "), sar);
    }

    @Test
    void fieldTableAndFieldIndex() throws Exception {
        String table = export("-a", home, "-t");
        assertTrue(table.contains("4\tInteger\t5004\tI \tevent_id"), table);
        assertTrue(table.contains("6\tObject\t3c06\t  \tuser"), table);
        String index = export("-a", home, "-i");
        assertTrue(index.contains("machine [I] -> 0"), index);
    }

    @Test
    void exportsEventsToFile() throws Exception {
        Path file = dir.resolve("export.txt");
        export("-a", home, "-f", file.toString(), "-n", "2");
        String text = Files.readString(file);
        // Events are numbered from 1 with their time in milliseconds; the second is at T0 plus
        // 595,000 ms, and -n 2 stops before a third. Nested maps such as user are written as
        // indented lines.
        assertTrue(text.contains("# 1, t=1796112005000\n"), text);
        assertTrue(text.contains("# 2, t=1796112600000\n"), text);
        assertFalse(text.contains("# 3,"), text);
        assertTrue(text.contains("user:\n  name: \"alice\"\n"), text);

        // the budget runs across the end of the first file, which holds 7 events
        export("-a", home, "-f", file.toString(), "-n", "9");
        // Every event header holds ", t=", so this counts events: 7 from the first file and 2 from
        // the second.
        assertEquals(9, Fixtures.count(Files.readString(file), ", t="));
    }

    @Test
    void usageAndMissingArchive() throws Exception {
        String[] help = Fixtures.java(ArchiveExporter.class, "-h");
        assertTrue(help[2].contains("Options: -a < archive>"));
        String[] none = Fixtures.java(ArchiveExporter.class, "-s");
        // Without -a the exporter prints the error and the usage on standard error and still exits
        // with 0.
        assertEquals("0", none[0]);
        assertTrue(none[2].startsWith("ERROR: The archive folder is required."));
        assertTrue(none[2].contains("Options: -a < archive>"));
    }
}
