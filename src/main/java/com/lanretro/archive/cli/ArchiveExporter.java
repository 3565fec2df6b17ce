/*
 * Command-line tool that inspects an archive folder. It can print a summary, compare stored and
 * counted event totals, dump the time, name and value indexes and the archive files, list field
 * tables and field indexes, and write events as text. main parses the options, requires -a, opens
 * the -f output file if one is given, and builds an ArchiveExporter whose browser init() must
 * prepare before any action. Each action walks browser.fileIterator() from the start, and the
 * actions run in a fixed order with the event export last.
 */
package com.lanretro.archive.cli;

import com.lanretro.archive.ArchiveBrowser;
import com.lanretro.archive.ArchiveFile;
import com.lanretro.archive.Event;
import com.lanretro.archive.FieldID;
import com.lanretro.archive.FieldTable;
import com.lanretro.archive.StreamFileReader;
import com.lanretro.archive.SymcArchiveFile;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.Version;
import com.lanretro.archive.idx.Field;
import com.lanretro.archive.idx.NameIndex;
import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.idx.TimeIndex;
import com.lanretro.archive.idx.TimeReader;
import com.lanretro.archive.idx.ValueIndex;
import com.lanretro.archive.idx.ValueReader;
import com.lanretro.archive.utils.TimeUtils;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ArchiveExporter exports events from the archive.
 */
public final class ArchiveExporter {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveExporter.class);

    /**
     * Source of the archive's files, home folder, size and time range; every action reads through
     * it.
     */
    private final ArchiveBrowser browser;

    private ArchiveExporter(String archive) {
        browser = new ArchiveBrowser(archive);
    }

    /**
     * main calls this once before any action, and every action relies on the browser it prepares.
     */
    public void init() throws IOException {
        browser.init();
    }

    /**
     * Dumps events to a text file.
     *
     * @param out the PrintStream
     * @param n the number of events to export.
     */
    private void export(final PrintStream out, int n) {
        // n is the remaining event budget shared across all files, and count numbers events
        // continuously across files. For example, -n 5 with three events per file exports three
        // events from the first file and two from the second, then stops before opening a third.
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        final StringBuilder line = new StringBuilder(100);
        int count = 0;
        while (n > 0 && it.hasNext()) {
            SymcArchiveFile file = it.next();
            final String filename = file.getPath();
            final String basename = file.getBaseName();
            try {
                // A failed field-table read is caught by the outer catch, and a failure opening or
                // reading the event stream is logged by the inner one. In both cases the loop
                // moves on to the next file.
                final FieldTable table = NameReader.getFieldTable(basename);
                // TimeSpan.All runs from 0 to Integer.MAX_VALUE seconds, so the reader does not
                // skip events by time.
                try (StreamFileReader reader = new StreamFileReader(browser.getArchiveHome(), filename, table, TimeSpan.All)) {
                    out.println("# Archive file: " + filename);
                    Event event;
                    // n is decremented for each event written, so once it reaches 0 no further
                    // event is read. Example: n = 2 reads two events, then stops.
                    while (n > 0 && (event = reader.read()) != null) {
                        n -= 1;
                        count += 1;
                        // The builder is reused for every header line, so it is cleared first.
                        line.setLength(0);
                        line.append("# ").append(count);
                        line.append(", t=").append(event.getTime());
                        out.println(line);
                        out.println(event);
                    }
                } catch (IOException e) {
                    logger.error("Unable to read file: " + filename, e);
                }
            } catch (IOException e) {
                logger.error("Unable to read name index table: " + filename, e);
            }
        }
    }

    /**
     * Prints the archive's summary info
     *
     * @param out the PrintStream
     */
    private void summary(final PrintStream out) {
        // One Date object is reset with setTime for each value formatted. The browser's start and
        // end times are converted with TimeUtils.milliseconds before SimpleDateFormat formats
        // them.
        final Date date = new Date();
        NumberFormat nf = NumberFormat.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        final StringBuilder line = new StringBuilder(100);
        out.print("\nArchive location: " + browser.getArchiveHome().toString());
        out.print("\nNumber of files : " + browser.numberOfFiles());
        out.print("\nArchive size    : " + nf.format(browser.getArchiveSize()));
        out.print(" bytes");
        out.print("\nArchive span    : ");
        date.setTime(TimeUtils.milliseconds(browser.startTime()));
        line.append(df.format(date));
        date.setTime(TimeUtils.milliseconds(browser.endTime()));
        line.append(" to ").append(df.format(date));
        line.append('\n');
        out.println(line);
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        String folder = "";
        int total = 0;
        while (it.hasNext()) {
            final SymcArchiveFile file = it.next();
            final String path = file.getParent();
            final String filename = file.getPath();
            // A folder heading is printed only when the parent differs from the previous file's,
            // so consecutive files in one folder share a heading. folder starts empty, so the
            // first file gets one.
            if (!folder.equals(path)) {
                out.println(path);
                folder = path;
            }
            line.setLength(0);
            date.setTime(TimeUtils.milliseconds(file.getTime()));
            line.append('\t').append(file).append('\t');
            line.append(nf.format(file.size())).append(" bytes");
            try {
                String basename = file.getBaseName();
                TimeIndex tdx = TimeReader.readTimeIndex(basename);
                int events = tdx.numberOfEvents();
                line.append(", ").append(events).append(" events");
                // Only files whose time index could be read add to the total printed at the end.
                total += events;
                int seconds = tdx.numberOfSeconds();
                line.append(", ").append(seconds).append(" secs");
                // Events per second uses integer division: 3600 events over 60 seconds shows 60
                // eps, while 59 events over 60 seconds shows 0.
                line.append(", ").append(events/seconds).append(" eps");
                line.append('\n');
                out.println(line);
            }
            catch (IOException e) {
                // Without the time index only the name and size are printed.
                out.println(line);
                logger.error("Unable to read file: " + filename, e);
            }
        }
        out.println("\nTotal number of events: " + total);
    }

    /**
     * Goes thr the archive and count events.
     *
     * @param out the PrintStream
     */
    private void countEvent(final PrintStream out) {
        // For each file, the count stored in the time index is printed next to the number of
        // events the stream reader actually returns, so a mismatch shows up as two different
        // numbers, for example reported=1,000 counted=998.
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        while (it.hasNext()) {
            final SymcArchiveFile file = it.next();
            String filename = file.getPath();
            final String basename = file.getBaseName();
            out.println("File " + filename);
            try {
                // The time index and the field table are both read before the stream is opened. A
                // failure in any of the three logs the error and moves on to the next file.
                TimeIndex tdx = TimeReader.readTimeIndex(basename);
                final FieldTable table = NameReader.getFieldTable(basename);
                try (StreamFileReader reader = new StreamFileReader(browser.getArchiveHome(), filename, table, TimeSpan.All)) {
                    int events = tdx.numberOfEvents();
                    int n = 0;
                    while (reader.read() != null) {
                        n += 1;
                    }
                    // %,d groups digits using the default locale's separator.
                    out.format("\treported=%,d counted=%,d events\n", events, n);
                }
            }
            catch (IOException e) {
                logger.error("Unable to read file: " + file.getPath(), e);
            }
        }
    }

    /**
     * Dumps the .tdx file
     *
     * @param out the PrintStream
     */
    private void dumpTdxFile(final PrintStream out) {
        // out receives only the heading for each file; the dump itself is done by
        // TimeIndex.dump(), which is given no stream.
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        while (it.hasNext()) {
            final SymcArchiveFile file = it.next();
            String basename = file.getBaseName();
            out.println("File " + basename + TimeIndex.FILE_EXT);
            try {
                // An unreadable index is logged, and the remaining files are still processed.
                TimeReader.readTimeIndex(basename).dump();
            }
            catch (IOException e) {
                logger.error("Unable to read file: " + file.getPath(), e);
            }
        }
    }

    /**
     * Dumps the .ndx file
     *
     * @param out the PrintStream
     * @throws IOException
     */
    private void dumpNdxFile(final PrintStream out) throws IOException {
        // Unlike the other dumps, an IOException here is not caught for each file. It ends the
        // loop and reaches main, which reports it as an initialisation failure and skips every
        // later action.
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        while (it.hasNext()) {
            final SymcArchiveFile file = it.next();
            String basename = file.getBaseName();
            out.println("File " + basename + NameIndex.FILE_EXT);
            NameReader.dump(basename, out);
        }
    }

    /**
     * Dumps the .vdx file.
     *
     * @param out the PrintStream
     */
    private void dumpVdxFile(final PrintStream out) {
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        while (it.hasNext()) {
            final SymcArchiveFile file = it.next();
            String basename = file.getBaseName();
            out.println("File " + basename + ValueIndex.FILE_EXT);
            // try-with-resources closes the value index reader even when dump throws.
            try (ValueReader vdx = new ValueReader(basename)) {
                vdx.dump();
            }
            catch (IOException e) {
                logger.error("Unable to read file: " + file.getPath(), e);
            }
        }
    }

    /**
     * Dumps the sar file.
     *
     * @param out the PrintStream
     */
    private void dumpSarFile(final PrintStream out) {
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        while (it.hasNext()) {
            final SymcArchiveFile file = it.next();
            final String filename = file.getPath();
            out.println("File " + filename);
            // The archive file is opened by its full path, while the index dumps work from the
            // base name without extension.
            try (ArchiveFile sar = new ArchiveFile(filename)) {
                sar.dump(out);
            }
            catch (IOException e) {
                logger.error("Unable to read file: " + file.getPath(), e);
            }
        }
    }

    /**
     * Writes to System.out, not to the -f output stream. A new FieldTable is filled by
     * getNameIndex for each file, so field ids are resolved against that file's own table.
     */
    private void printFieldTable() throws IOException {
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        while (it.hasNext()) {
            final SymcArchiveFile file = it.next();
            String basename = file.getBaseName();
            System.out.println("Archive file: " + basename);
            FieldTable table = new FieldTable();
            NameIndex ndx = NameReader.getNameIndex(basename, table);
            table.dump(false);
            dumpNdxFields(ndx, table);
            System.out.println();
        }
    }

    private static void dumpNdxFields(NameIndex ndx, FieldTable table) {
        for(Field field : ndx) {
            // Each index field carries a numeric id, which is turned into a FieldID key and looked
            // up in the table to get the field's name.
            FieldID fid = table.get(FieldID.id(field.id()));
            System.out.printf("%s: %s%n", fid.name(), field.toString());
        }
    }

    /**
     * Prints archive field names index.
     */
    private void printFieldNames() {
        // A per-file error is logged, and the blank separator line is printed either way.
        Iterator<SymcArchiveFile> it = browser.fileIterator();
        while (it.hasNext()) {
            SymcArchiveFile file = it.next();
            String basename = file.getBaseName();
            System.out.println("Archive file: " + basename);
            try {
                printFieldNames(basename);
            } catch (IOException e) {
                logger.error("Unable to read the field index", e);
            }
            System.out.println();
        }
    }

    /**
     * Reads the name index as a series of records until the reader has nothing left. Each record
     * holds an int time, a field table read by table.read, a short count, and then that many pairs
     * of a short field code and an int offset. A record with count 2 therefore prints two lines,
     * both stamped with that record's time. The same FieldTable is passed to table.read for every
     * record.
     */
    private final static void printFieldNames(String basename) throws IOException {
        final FieldTable table = new FieldTable();
        try (NameReader reader = new NameReader(basename)) {
            while (reader.hasRemaining()) {
                int time = reader.getInt();
                table.read(reader);
                int size = reader.getShort();
                for (int i = 0; i < size; i++) {
                    int code = reader.getShort();
                    int offs = reader.getInt();
                    printFieldIndex(time, offs, table.get(FieldID.id(code)));
                }
            }
        }
    }

    private final static void printFieldIndex(int time, int pos, FieldID fid) {
        System.out.printf("%s   %s [%s] -> %d%n", TimeUtils.toString(time), fid.name(), fid.isIndexed() ? "I" : "N", pos);
    }

    private static void usage() {
        System.err.println("Symantec Archive " + Version.version);
        System.err.println(Version.copyright);
        System.err.println();
        System.err.println("Options: -a < archive> [-f < file>] [-s] [-n <events>][-c][-t][-h]");
        System.err.println("    -a  < archive>  archive's home folder");
        System.err.println("    -f  < file>     output file");
        System.err.println("    -n  <events>   number of events to export");
        System.err.println("    -s             print archive summary");
        System.err.println("    -t             print field table");
        System.err.println("    -i             print field index");
        System.err.println("    -c             check event count");
        System.err.println("    -T             dump .tdx file");
        System.err.println("    -V             dump .vdx file");
        System.err.println("    -N             dump .ndx file");
        System.err.println("    -h             print this help message");
        System.err.println();
    }

    /**
     * The main entry point.
     *
     * @param args the command line options
     */
    public static void main(String... args) {
        // In the option string, letters followed by a colon (a, f and n) take an argument. Letters
        // with no case in the switch are ignored.
        final Getopt options = new Getopt("ArchiveExport", args, "hsctTNVSira:f:n:");

        String archive = null;
        File file = null;
        boolean printSummary = false;
        boolean printCounters = false;
        boolean dumpTdxFile = false;
        boolean dumpNdxFile = false;
        boolean dumpVdxFile = false;
        boolean dumpSarFile = false;
        boolean printFieldTable = false;
        boolean printFieldIndex = false;
        // Without -n the export limit is Integer.MAX_VALUE, so the export is limited only by the
        // number of events in the archive.
        int n = Integer.MAX_VALUE;

        int opt;
        while ((opt = options.getopt()) != -1) {
            switch (opt) {
                case 'a':
                    archive = options.getOptarg();
                    break;
                case 'S':
                    dumpSarFile = true;
                    break;
                case 's':
                    printSummary = true;
                    break;
                case 'c':
                    printCounters = true;
                    break;
                case 't':
                    printFieldTable = true;
                    break;
                case 'i':
                    printFieldIndex = true;
                    break;
                case 'f':
                    file = new File(options.getOptarg());
                    break;
                case 'T':
                    dumpTdxFile = true;
                    break;
                case 'N':
                    dumpNdxFile = true;
                    break;
                case 'V':
                    dumpVdxFile = true;
                    break;
                case 'n':
                    n = Integer.parseInt(options.getOptarg());
                    break;
                // -h prints usage and returns at once, so options after it are not parsed and no
                // action runs.
                case 'h':
                    usage();
                    return;
            }
        }

        if (archive == null) {
            System.err.println("ERROR: The archive folder is required.");
            System.err.println();
            usage();
            return;
        }

        // If the output file cannot be created, out stays System.out. Because file is still set,
        // the export below then writes to standard output.
        PrintStream out = System.out;
        if (file != null) {
            try {
                out = new PrintStream(file);
            }
            catch (FileNotFoundException e) {
                System.err.println("ERROR: Invalid file name: " + file.getName());
            }
        }

        // Actions run in this order whatever the order on the command line. An IOException that
        // reaches this catch, from init or from an action, stops all remaining actions.
        try {
            ArchiveExporter exp = new ArchiveExporter(archive);
            exp.init();
            if (printCounters) {
                exp.countEvent(out);
            }
            if (dumpTdxFile) {
                exp.dumpTdxFile(out);
            }
            if (dumpNdxFile) {
                exp.dumpNdxFile(out);
            }
            if (dumpVdxFile) {
                exp.dumpVdxFile(out);
            }
            if (dumpSarFile) {
                exp.dumpSarFile(out);
            }
            if (printSummary) {
                exp.summary(out);
            }
            if (printFieldTable) {
                exp.printFieldTable();
            }
            if(printFieldIndex) {
                exp.printFieldNames();
            }
            // Events are exported only when -f is given; -n alone has no effect.
            if (file != null) {
                exp.export(out, n);
            }
        } catch (IOException e) {
            System.err.println("ERROR: Unable to initialize the archive.");
            e.printStackTrace();
        } finally {
            // Only a stream opened here is closed; System.out is left open.
            if (out != System.out) {
                out.close();
            }
        }
    }
}
