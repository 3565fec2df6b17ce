/*
 * Runs a one-shot search over the archive homes given to the Finder base and either prints the
 * matching events to stdout or copies them into a new archive folder. The caller sets limits and
 * modes through inherited setters, then calls either run or writeToArchive. The run path picks a
 * CSV, JSON, fixed-column or plain printer for the event input. The writeToArchive path checks the
 * output folder and file size, puts an index field file in the new folder, then streams events
 * from the inherited finder into an ArchiveWriter, optionally replaying them at their original
 * pace. Both paths stop after N events or when the input runs dry.
 */
package com.lanretro.archive.cli;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.archive.Event;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.FieldTable;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.utils.Maps;
import com.lanretro.archive.utils.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

class FinderNonInteractive extends Finder
{
    /**
     * Search expression passed to finder.search; when null, every event in the span is read
     * through createEventInput instead.
     */
    private final String query;
    private final int maxFileSize; //max archive file size, in bytes.
    /**
     * Not final because writeToArchive replaces a null value with the default field file path in
     * the first home.
     */
    private       String index; //name of index file; may be null

    /**
     * Events written between progress dots while building an archive; 25,000 events print two
     * dots.
     */
    private static final int DOTS_MODULO = 10000;

    FinderNonInteractive(
            final String home,
            final long from,
            final long to,
            final String query,
            final int maxFileSize,
            final String index)
            throws IOException
    {
        super(home, from, to);

        this.query = query;
        this.maxFileSize = maxFileSize;
        this.index = index;
    }

    /**
     * Prints only when Main.verbose was set by -v, so archive-creation progress stays quiet by
     * default.
     */
    private static void verbosePrintln() {
        if(Main.verbose) System.out.println();
    }

    private static void verbosePrintln(Object o) {
        if(Main.verbose) System.out.println(o);
    }

    /**
     * Builds a new archive under output from the events in span. On an unusable folder, an
     * out-of-range size or an unreadable index, it prints the reason to stderr and returns without
     * exiting. A folder that does not exist is created; an existing one must be an empty
     * directory. IOException and InvalidExpressionException from the archive, writer or query
     * propagate after writer and input are closed.
     */
    void writeToArchive(String output) throws InvalidExpressionException, IOException
    {
        File folder = new File(output);
        if (!folder.exists()) {
            boolean mkdirs = folder.mkdirs();
            if (!mkdirs) {
                System.err.println("Could not create output folder: " + output);
                return;
            }
            verbosePrintln("Created output folder: " + output);
            verbosePrintln("New archive is being created based on input parameters.");
            verbosePrintln();
        }
        else if (!folder.isDirectory()) {
            System.err.println("The specified output folder is not a directory: " + output);
            System.err.println("The output folder must be empty or not exist.");
            return;
        }
        else {
            // list() returns null on an I/O error, and that case is treated the same as an empty
            // folder.
            String children[] = folder.list();
            if (children != null && children.length > 0) {
                System.err.println("The specified output folder is not empty: " + output);
                System.err.println("The output folder must be empty or not exist.");
                return;
            }
        }

        //verify passed value is within range (1MB to 2000MB)
        if(this.maxFileSize < Archive.MinFileSize || this.maxFileSize > Archive.MaxFileSize)
        {
            System.err.println("Invalid file size: " + this.maxFileSize);
            System.err.println("Valid range: 1MB to 2000MB");
            return;
        }

        //if no -i flag is given, fall back to the "indexed_event_fields.txt" file
        //in the first archive home folder.
        File sourceIndexFile = null;
        String destIndexFile;

        if (this.index != null) // index file specified with -i on the command line
        {
            final File f = new File(this.index);

            if (!f.exists())
            {
                System.err.println("Specified index file does not exist:\n    " + this.index);
                return;
            }

            if (!f.isFile())
            {
                System.err.println("Specified index file is not a file:\n    " + this.index);
                return;
            }

            sourceIndexFile = f;
        }

        // Only reached without -i, since a bad -i path already returned above; the fallback path
        // is also stored back into index.
        if (sourceIndexFile == null)
        {
            this.index = firstHome + File.separator + FieldTable.FIELDS_FILE_NAME;

            final File f = new File(this.index);

            if (f.exists() || f.isFile())
                sourceIndexFile = f;
        }

        // The field file is written under FieldTable.FIELDS_FILE_NAME in the output folder, the
        // same name the fallback above looks for in the first home.
        destIndexFile = output + File.separator + FieldTable.FIELDS_FILE_NAME;

        if (sourceIndexFile != null)
        {
            File f = new File(destIndexFile);

            verbosePrintln("Copying index file\n    from: " + sourceIndexFile + "\n    to: " + destIndexFile);
            // copyFile overwrites any file already at the destination; the output folder was
            // checked to be empty or new above.
            copyFile(sourceIndexFile, f);
            verbosePrintln("New archive will be indexed by fields in:\n    " + destIndexFile);

            final FieldTable table = new FieldTable();

            try
            {
                // A false result only prints a warning and the copy goes on, while an IOException
                // aborts before any event is written.
                if (!table.loadIndexedFields(destIndexFile))
                {
                    System.err.println("Unable to find or empty index: " + destIndexFile);
                }
            }
            catch (IOException e)
            {
                System.err.println("Error loading index fields: " + e);
                return;
            }
        }
        else
        {
            verbosePrintln("Using default index fields; storing in:\n    " + destIndexFile);

            try
            {
                final FieldTable table = new FieldTable();
                // With no source file, a fresh FieldTable writes its own field list, so the output
                // folder still gets an index file.
                table.storeIndexedFields(destIndexFile);
            }
            catch (IOException e)
            {
                System.err.println("Error storing index fields: " + e);
                return;
            }
        }

        verbosePrintln("Time span: " + span);
        verbosePrintln();

        ArchiveWriter writer = null;
        EventInput input = null;

        try
        {
            final Archive outputArchive = new Archive(output);
            // The -T fields are rewritten only in the real-time replay branch below.
            boolean updateTimes = !timeFields.isEmpty();
            outputArchive.setMaxFileSize(this.maxFileSize);
            outputArchive.init();
            writer = new ArchiveWriter(outputArchive);
            // With -t the writer is initialised without a start time, because events are stamped
            // with the current clock; otherwise it starts at the span start and events keep their
            // stored times.
            if(updateEventTime)
            {
                writer.init();
            }
            else {
                writer.init(span.getStart());
            }

            if (query != null) {
                input = finder.search(span, query);
            }
            else {
                input = finder.createEventInput(span);
            }

            // A null input means nothing is copied, and the archive created above stays empty.
            if(input != null)
            {
                long count = 0;
                if(updateEventTime) {
                    Event e = input.read();
                    // delta moves the first event to now, and later events keep their offsets from
                    // it. For example, a first event at 1000 with now at 5000 gives delta 4000, so
                    // an event at 1500 maps to 5500. With no event there is nothing to move.
                    long delta = e != null ? System.currentTimeMillis() - e.getTime() : 0;
                    try {
                        // Replays events at their original pace: each event is due at its own time
                        // plus delta, and the thread sleeps when that is more than 10 ms ahead.
                        // For example, with delta 4000 an event at 1500 is due at 5500; if now is
                        // 5200, the writer flushes and the thread sleeps 300 ms before writing it.
                        while(count < N && e != null) {
                            long now = System.currentTimeMillis();
                            long eventTime = e.getTime() + delta;
                            long waitTime = eventTime - now;
                            if (waitTime > 10) {
                                // flush before pausing to give viewers the most recent events.
                                writer.flush(now);
                                Thread.sleep(waitTime);
                            }
                            count++;
                            // Prints a progress dot every DOTS_MODULO events.
                            if(count % DOTS_MODULO == 0) {
                                System.out.print('.');
                            }

                            Map<String,Object> event = updateTimes
                                    ? updateEventTimes(e.getMap(), eventTime)
                                    : e.getMap();
                            // The write is stamped with the wall-clock now rather than eventTime;
                            // the map may also carry eventTime in the -T fields and lowercased
                            // keys from -l.
                            writer.write(now, normalize(event));
                            e = input.read();
                        }
                    } catch (InterruptedException ie) {
                        // An interrupt ends the replay early; events already written are kept, and
                        // the finally block still closes writer and input.
                        System.err.println("Interrupted");
                    }
                }
                else {
                    Event e;
                    // Copy mode writes events as fast as they are read, with their stored times
                    // and unmodified maps.
                    while(count < N && (e = input.read()) != null) {
                        if (++count % DOTS_MODULO == 0)
                            System.out.print('.');

                        writer.write(e.getTime(), e.getMap());
                    }
                }
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
            if(input != null) {
                input.close();
            }
        }
    }

    /**
     * Puts adjustedTime into every -T field of the map in place and returns that same map.
     */
    private Map<String,Object> updateEventTimes(Map<String,Object> event, Long adjustedTime) {
        for(String tf : timeFields) {
            event.put(tf, adjustedTime);
        }
        return event;
    }
    /**
     * Applies Maps.toLowerCase only when -l was given; otherwise the map is returned as it is.
     */
    private Map<String,Object> normalize(Map<String,Object> event) {
        return toLowerCase ? Maps.toLowerCase(event) : event;
    }

    /**
     * Prints matching events to stdout in the format chosen by mode and fixedColumns. The
     * try-with-resources closes the input before any trailing column-name line is printed. Any
     * exception prints to stderr and exits the JVM with Main.EXIT_ERROR.
     */
    @Override
    public void run()
    {
        verbosePrintln("Time span: " + this.span);
        verbosePrintln();

        // CSV with fixed columns prints its header before the events; CSV without fixed columns
        // prints the column names after all the events instead.
        if (this.mode == CSV && this.fixedColumns) {
            this.printColumnNames();
        }

        try
        {
            // A null input skips printing but still reaches the trailing column-name step.
            try (EventInput in = (this.query != null) ? finder.search(this.span, this.query) : finder.createEventInput(this.span)) {
                if (in != null) {
                    switch (this.mode) {
                        case CSV:
                            this.printCsv(in);
                            break;
                        case JSON:
                            this.printJson(in);
                            break;
                        default: {
                            if (this.fixedColumns) {
                                this.printFixed(in);
                            } else {
                                this.print(in);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println();
            System.err.println(e.toString());
            System.exit(Main.EXIT_ERROR);
        }

        if (!this.fixedColumns && this.mode == CSV) {
            this.printColumnNames();
        }
    }

    private void printCsv(EventInput in) throws IOException
    {
        long count = 0;
        Event e;
        while (count < this.N && (e = in.read()) != null)
        {
            ++count;
            printCsv(e);
        }
    }

    private void printJson(EventInput in) throws IOException
    {
        long count = 0;
        Event e;
        while (count < this.N && (e = in.read()) != null)
        {
            ++count;
            printJson(e);
        }
    }

    /**
     * count is raised after the header line, so headers here number events from 0, while print
     * numbers them from 1.
     */
    private void printFixed(EventInput in) throws IOException
    {
        long count = 0;
        Event e;
        while (count < this.N && (e = in.read()) != null)
        {
            // The "# n: time" header appears only when the field separator is the line separator,
            // so output using a comma or tab separator has no header lines.
            if (this.lineSeparator.equals(this.separator)) {
                System.out.println("# " + count + ": " + TimeUtils.toString(e.getTime()));
            }
            printFixed(e);
            ++count;
        }
    }

    private void print(EventInput in) throws IOException
    {
        long count = 0;
        Event e;
        while (count < this.N && (e = in.read()) != null)
        {
            ++count;

            if (this.lineSeparator.equals(this.separator)) {
                System.out.println("# " + count + ": " + TimeUtils.toString(e.getTime()));
            }

            printEvent(e);
        }
    }

    /**
     * Copies in 4 KB chunks. The output stream is opened first, so the target is created or
     * truncated even when the source cannot be opened.
     */
    private static void copyFile(File source, File target) throws IOException
    {
        try (FileOutputStream fos = new FileOutputStream(target)) {
            try (FileInputStream fis = new FileInputStream(source)) {
                byte[] b = new byte[4096];
                int nBytesRead;
                while ((nBytesRead = fis.read(b)) != -1)
                    fos.write(b, 0, nBytesRead);

                fos.flush();
            }
        }
    }
}
