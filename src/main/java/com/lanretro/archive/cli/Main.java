/*
 * Parses command-line flags into local settings, optionally redirects stdout to a UTF-8 file, and
 * hands the work to an interactive or non-interactive Finder. Flags are read in one pass: a flag
 * that takes a value consumes the next argument, and unknown arguments are ignored. A
 * non-interactive run either prints events or, with -o, builds a new archive through
 * writeToArchive. The static verbose flag is read by FinderNonInteractive after main sets it. Any
 * exception prints a message and stack trace, then exits with EXIT_ERROR.
 */
package com.lanretro.archive.cli;

import com.lanretro.archive.Archive;
import com.lanretro.archive.Version;
import com.lanretro.archive.utils.TimeUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Main
{
    private Main() {}

    /**
     * Prints the help text to stdout. When os.name starts with windows, the example commands use
     * double quotes with backslash-escaped inner quotes. On other systems they use single quotes
     * around plain inner double quotes, so the examples match the local shell's quoting.
     */
    private static void usage()
    {
        final String oq; //open quote
        final String iq; //inner quote

        final String OS = System.getProperty("os.name");

        if (OS.toLowerCase().startsWith("windows")) {
            oq = "\"";
            iq = "\\\"";
        }
        else {
            oq = "'";
            iq = "\"";
        }

        System.out.println();
        System.out.println("Example Archive " + Version.version);
        System.out.println("Copyright (c) 2020 Example Corp. All Rights Reserved. The term \"Example Corp\" refers to Example Corp Inc. and/or its subsidiaries.");
        System.out.println();
        System.out.println("Usage: bin/archive [options]");
        System.out.println();
        System.out.println("Command line options:");
        System.out.println("  -h\t\t\tPrint this help message and exit.");
        System.out.println("  -a  <path>\t\tInput archive folder (required).");
        System.out.println("  -x\t\t\tSpecify interactive mode.");
        System.out.println();
        System.out.println("Non-interactive mode options:");
        System.out.println("  -s\t\t\tSpecify archive start time (format: MM/dd/yy HH:mm:ss z)");
        System.out.println("\t\t\t  e.g. " + oq + "09/13/06 19:18:00 PST" + oq + '.');
        System.out.println("  -e\t\t\tSpecify archive end time (format: MM/dd/yy HH:mm:ss z)");
        System.out.println("\t\t\t  e.g. " + oq + "09/14/06 12:24:05 PST" + oq + '.');
        System.out.println("  -q\t\t\tSpecify boolean search expression (query). Supported operations:\n\t\t\t  logical: or (|), and (&)\n\t\t\t  relational: <, <=, >, >=, =, !=, like (~), not_like (!~), match, not_match\n\t\t\tComparisons can be made against string or integer literals only.\n\t\t\tAll string literals must be put inside double quotes (\").\n\t\t\tThe null literal can be used to determine whether a value is null.\n");
        System.out.println("  -N <N>\t\tSpecify the number of events to export.");
        System.out.println("  -j\t\t\tSpecify JSON formatted output.");
        System.out.println("  -json\t\t\tSpecify JSON lines output (see http://jsonlines.org).");
        System.out.println("  -c\t\t\tSpecify comma separated values (csv) output.");
        System.out.println("  -S <separator>\tSpecify field separator for events printed on stdout.");
        System.out.println("\t\t\tFor example:");
        System.out.println("\t\t\t  \"n\" - new line (default)");
        System.out.println("\t\t\t  \"t\" - tab");
        System.out.println("\t\t\t  \",\" - comma");
        System.out.println("\t\t\t  \";\" - semicolon");
        System.out.println("\t\t\t  \"|\" - vertical bar");
        System.out.println("  -C < file>\t\tSpecify Columns (fields) for events printed on stdout.");
        System.out.println("\t\t\t  If not specified then all fields are exported.");
        System.out.println();
        System.out.println("  -o  <folder>\t\tSpecify where to place generated output archive.");
        System.out.println("  -i  < file>\t\tSpecify alternate indexed event fields file.");
        System.out.println("  -r  < file>\t\tRedirect stdout to a file.");
        System.out.println("  -m  <size>\t\tSpecify maximum output archive file size in MB [1-2000], default = 2000MB.");
        System.out.println("  -t\t\t\tSpecify to update the event and log times.");
        System.out.println("  -T  <field>\t\tSpecify event time field (used with -t option).");
        System.out.println("  -v \t\t\tSpecify verbose mode.");
        System.out.println();
        System.out.println("Examples:" +
            "\n  Find and print events where the <machine> field contains 'test':" +
            "\n    bin/archive -a /data/default/2008/02 -q "+oq+"machine like "+iq+"test"+iq+oq +
            "\n" +
            "\n  Export the first 100 events to a CSV file:" +
            "\n    bin/archive -a data -N 100 -c -S "+"\",\""+" -r events.csv" +
            "\n" +
            "\n  Create a new archive with events where destination_ip field is equal to 192.168.1.1 and destination_port is equal to 80 or 8080:" +
            "\n    bin/archive -a data/default -o /tmp/archive -q "+oq+"destination_ip ="+iq+"192.168.1.1"+iq+" and (destination_port = 80 or destination_port = 8080)"+oq +
            "\n" +
            "\n  Print raw event data of the events where destination_ip field is equal to 192.168.1.1 and destination_port is less or equal to 1024:" +
            "\n    bin/archive -a data/default -q "+oq+"destination_ip ="+iq+"192.168.1.1"+iq+" and destination_port <= 1024" +oq+" -v 0" +
            "\n");
        System.out.println();
    }

    /**
     * Exit status used by each System.exit in main and by FinderNonInteractive.run on failure; the
     * early returns in writeToArchive leave the process with a normal exit.
     */
    static final int EXIT_ERROR = 1;

    /**
     * Set by -v; gates verbosePrintln in FinderNonInteractive.
     */
    static boolean verbose       = false;
    /**
     * Set to true by -j and to false by -json; when both flags appear, the last one on the line
     * wins.
     */
    static boolean pretty        = false;

    /**
     * Main method.
     * <p>
     *   Command line parameters are processed,
     *   and final processing done by Finder class.
     * </p>
     *
     * @param args String array of command line parameters
     */
    public static void main(final String[] args)
    {
        PrintStream ps = null;

        // Default field separator; -S n sets it back to this value.
        final String lineSeparator = System.getProperty("line.separator");

        boolean interactive;
        boolean updateEventTime;
        boolean printDiskUsage;
        boolean toLowerCase;

        int mode;
        int i;

        String archive;
        String output;
        String stdout;
        String index;
        String fieldsFile;

        long from;
        long to;
        long N;

        int maxFileSize; //bytes

        final List<String> timeFields;

        String separator;
        String query;

        try {
            archive = null;
            output = null;
            stdout = null;
            index = null;

            // The largest file size allowed; -m replaces it.
            maxFileSize = Archive.MaxFileSize;
            from = 0;
            to = 0;
            query = null;

            separator = lineSeparator;

            // Long.MAX_VALUE works as "no limit" for the count < N loops in the Finder classes.
            N = Long.MAX_VALUE;
            // 0 is the normal print mode; -c, -j and -json switch it to Finder.CSV or Finder.JSON,
            // and the last of them wins.
            mode = 0; //normal

            interactive = false;
            toLowerCase = false;

            fieldsFile = null;
            timeFields = new ArrayList<String>(4);
            updateEventTime = false;
            printDiskUsage = false;

            // If a value flag is the last argument, args[++i] throws
            // ArrayIndexOutOfBoundsException, which the outer catch reports before exiting with
            // EXIT_ERROR.
            for (i = 0; i < args.length; ++i)
            {
                switch (args[i])
                {
                    case "-h":
                        usage();
                        return;

                    case "-x":
                        interactive = true;
                        break;

                    case "-C":
                        fieldsFile = args[++i];
                        break;

                    case "-c":
                        mode = Finder.CSV;
                        break;

                    case "-json":
                        mode = Finder.JSON;
                        Main.pretty = false;
                        break;

                    case "-j":
                        mode = Finder.JSON;
                        Main.pretty = true;
                        break;

                    case "-l":
                        toLowerCase = true;
                        break;

                    case "-t":
                        updateEventTime = true;
                        break;

                    case "-T":
                            // -T takes a comma list and may be repeated, with entries added on
                            // each use; "-T a, b,,c" adds a, b and c.
                            extractTimeFields(args[++i], timeFields);
                            break;

                    case "-a":
                        archive = args[++i];
                        break;

                    case "-o":
                        output = args[++i];
                        break;

                    case "-r":
                        stdout = args[++i];
                        break;

                    case "-i":
                        index = args[++i];
                        break;

                    case "-m":
                        // -m is given in megabytes and converted to bytes here, so "-m 100" gives
                        // 100 * Archive.MB. The range is checked only later, in writeToArchive.
                        maxFileSize = Integer.parseInt(args[++i]) * Archive.MB;
                        break;

                    case "-s":
                        // The time is parsed in the format shown by usage; without -s or -e the
                        // bound stays 0 when passed to the Finder.
                        from = TimeUtils.parse(args[++i]);
                        break;

                    case "-e":
                        to = TimeUtils.parse(args[++i]);
                        break;

                    case "-q":
                        query = args[++i];
                        break;

                    case "-N":
                        final String value = args[++i];

                        N = Long.parseLong(value);

                        // Zero or a negative value exits at once; a non-numeric value throws
                        // NumberFormatException to the outer catch.
                        if(N <= 0) {
                            System.err.print("Invalid number of events: " + N);
                            System.err.println(". N must be greater than 0.");
                            System.exit(EXIT_ERROR);
                        }
                        break;

                    case "-S": {
                        final String separatorValue = args[++i];

                        // "n" maps to the line separator and "t" maps to a tab; any other value,
                        // such as "," or a multi-character string, is used literally.
                        switch (separatorValue)
                        {
                            case "n":
                                separator = lineSeparator;
                                break;
                            case "t":
                                separator = "\t";
                                break;
                            default:
                                separator = separatorValue;
                                break;
                        }
                        break;
                    }

                    case "-v":
                        Main.verbose = true;
                        break;

                    case "-D":
                        printDiskUsage = true;
                        break;

                    // Unknown flags and stray values are skipped, so the trailing "0" in "-v 0"
                    // from the usage example has no effect.
                    default:
                        break;
                }
            }

            // The redirect happens after parsing and before any Finder output, so events go to the
            // file while stderr stays on the console.
            if (stdout != null)
            {
                final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(stdout), 1024);

                ps = new PrintStream(bos, true, "UTF-8");
                System.setOut(ps);
            }

            // This check runs after the redirect, so with -r the usage text goes into that file
            // rather than to the console.
            if (archive == null)
            {
                System.err.println("Archive home folder is required.");
                usage();
                System.exit(EXIT_ERROR);
            }

            // -D prints total and free disk space for the archive folder before the search;
            // nothing is printed if the path is not a directory.
            if (printDiskUsage) {
                diskUsage(archive);
            }

            // Interactive mode passes on only the separator, mode, lowercase, columns and limit;
            // -q, -o, -i, -m, -t and -T are not used there.
            if (interactive)
            {
                final Finder finder = new FinderInteractive(archive, from, to);
                finder.setSeparator(separator);
                finder.setMode(mode);
                finder.setToLowerCase(toLowerCase);
                if (fieldsFile != null) {
                    finder.setColumns(new File(fieldsFile));
                }
                finder.setEventLimit(N);
                finder.run();
            }
            else
            {
                final FinderNonInteractive finder = new FinderNonInteractive(archive, from, to, query, maxFileSize, index);
                finder.setEventLimit(N);
                finder.setSeparator(separator);
                finder.setMode(mode);
                finder.setToLowerCase(toLowerCase);
                finder.updateEventTime(updateEventTime);
                finder.updateTimeField(timeFields);
                if (fieldsFile != null) {
                    finder.setColumns(new File(fieldsFile));
                }

                // -o writes the events into a new archive instead of printing them to stdout.
                if (output != null) {
                    finder.writeToArchive(output);
                }
                else {
                    finder.run();
                }
            }
            // Closing the redirect stream flushes anything still buffered to the file.
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
            // Errors print the message and stack trace, then exit with EXIT_ERROR. Closing the
            // redirect stream flushes anything still buffered to the file.
            System.err.println("\nError: " + e.getMessage());
            e.printStackTrace();
            if (ps != null) {
                ps.close();
            }
            System.exit(EXIT_ERROR);
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones; " time , ,log_time" adds time and
     * log_time.
     */
    private static void extractTimeFields(String arg, List<String> list) {
        String[] strings = arg.split(",");
        for(String s : strings) {
            String f = s.trim();
            if (!f.isEmpty()) {
                list.add(f);
            }
        }
    }

    /**
     * %,d groups digits with the locale's separator, so 1234567 bytes prints as 1,234,567.
     */
    private static void diskUsage(String folder) {
        File dir = new File(folder);
        if(dir.exists() && dir.isDirectory()) {
            System.out.format("Total space: %,d, ", dir.getTotalSpace());

            System.out.format("free space: %,d%n", dir.getFreeSpace());
        }
    }
}
