/*
 * Runs an interactive console loop over an event archive: it prints a menu, reads one command per
 * line from standard input, and dispatches on the first character to a handler that prompts for
 * its parameters and queries the inherited finder within the current time span. Prompted values
 * such as query, filter, field, limit and interval live in fields, so every prompt offers the last
 * answer as its default, even one given under another command. Several commands replace the span:
 * start, end, halves, negation, reset and last-N. Most query handlers time themselves and print
 * counts, rates or elapsed seconds.
 */
package com.lanretro.archive.cli;

import com.lanretro.archive.CountingConsumer;
import com.lanretro.archive.Event;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.FieldSample;
import com.lanretro.archive.FieldTable;
import com.lanretro.archive.Group;
import com.lanretro.archive.GroupingConsumer;
import com.lanretro.archive.Histogram;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.Sample;
import com.lanretro.archive.SymcArchiveFile;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.Version;
import com.lanretro.archive.concurrent.CountingAggregator;
import com.lanretro.archive.concurrent.QueryBasedAggregator;
import com.lanretro.archive.concurrent.TimeHistogram;
import com.lanretro.archive.idx.NameReader;
import com.lanretro.archive.utils.Maps;
import com.lanretro.archive.utils.Strings;
import com.lanretro.archive.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on home, span and finder, which are not declared here and so come from Finder; every
 * handler reads span, and some commands reassign it.
 */
class FinderInteractive extends Finder {
	/**
	 * The dispatch in run also accepts C, G, R, z, m and M, which this text does not list.
	 */
	private final static String menu = "d  event time distribution\nu  print event (using uuid)\np  print events\nc¹ counts events\n" +
			"s  search events\n\n"+
			"t  top N events by field\n" +
			"T  top N events by field (with query)\n" +
			"g¹  group events \n" +
			"h  time histogram\n\n" +
			"a  show archive files\n" +
			"A  show archives\n" +
			"f  show indexed fields\n" +
			"F  show all fields\n" +
			"U  show fields usage\n" +
			"S  start time\nE  end time\nr  reset time\n" +
			"v  verbose level\n" +
			"q  quit\n";
	private final BufferedReader stdin;
	
	/**
	 * With level 2, print(Event) writes the header line and the full event body; any other
	 * positive level writes only the header, and zero or below writes nothing.
	 */
	private static final int VERBOSE_EVENT_DATA = 2;
	
	private int verbose = VERBOSE_EVENT_DATA;
	/**
	 * Kept as a string so it can be shown as the prompt default; each use parses it with its own
	 * fallback.
	 */
	private String limit = "10";
	private String field;
	private String query;
	private String filter;
		
	/**
	 * One buffered reader is built once and shared by every prompt, so input buffered by one read
	 * is not lost to the next.
	 */
	FinderInteractive(String home, long from, long to) throws IOException {
		super(home, from, to);
		this.stdin = new BufferedReader(new InputStreamReader(System.in));
	}

	/**
	 * Elapsed milliseconds are divided by 1000.0 to give seconds, e.g. 1234 ms prints "elapsed
	 * 1.234 sec".
	 */
	private final static void printTimeDur(long start) {
        final int dur = (int) (System.currentTimeMillis() - start);
        System.out.format("%nelapsed %.3f sec%n", (float) (dur / 1000.));		
	}
	
	@Override
	public void run() {
		System.out.println();
		System.out.println("Acme Archive " + Version.version);
		System.out.println("Copyright (c) 2020 Acme Corp. All Rights Reserved. The term \"Acme\" refers to Acme Corp. and/or its subsidiaries.");
		System.out.println();
		System.out.printf("Time span: %s%n%n", span);
		System.out.print(menu);
		// Only 'q' returns; any exception from a handler, including NumberFormatException from
		// parseInt, is printed below and the loop prompts again.
		for (;;) {
			System.out.println();
			System.out.print(span.toString() + '>');
			try {
				final String line = readLine();
				// A blank line, or null from readLine, only re-prints the menu.
				if (line == null || line.isEmpty()) {
					System.out.print(menu);
					continue; 
				}
				// Only the first character is examined, so typing "search" runs the same command
				// as "s".
				switch (line.charAt(0)) {
				case 'd':
					archiveSummary();
					break;
                case 'h':
                    histogram();
                    break;
				case 'S':
					span = updateStartTime();
					break;
				case 'E':
					span = updateEndTime();
					break;
				case 'u':
					findOne();
					break;
				case 'p':
					print();
					break;
				case 's':
					search();
					break;
				case 't':
					topN();
					break;
				case 'T':
					topNQ();
					break;
				case 'c':
					countEvents();
					break;
				case 'C':
					parallelCountEvents();
					break;
				case 'g':
					groupBy();
					break;
                case 'G':
                    parallelGroupBy();
                    break;
				case 'f':
					dumpIndexedFields();
					break;
				case 'F':
					printFieldTable();
					break;
				case 'U':
					printFieldUsage();
					break;
				case 'r':
					// Rescans the archive, then resets the span to the whole archive's time span.
					finder.scanArchive();
					span = finder.getArchiveTimeSpan();
					break;
				case 'q':
					System.out.println("Good bye");
					return;
				case 'a':
					showArchiveFiles();
					break;
				case 'z':
					span = span.negate();
					break;
				case 'm':
					// Keeps the first half of the span; 'M' below keeps the second half.
					span = new TimeSpan(span.start(),  span.middle()); 
					break;
				case 'M':
					span = new TimeSpan(span.middle(),  span.end()); 
					break;
                case 'R': {
                    // The answer is converted to milliseconds and divided by 1000, so timespan
                    // receives a count of seconds.
                    final String v = readLine("Last N minutes", "1h");
                    if (v != null) {
                        span = timespan((int) (TimeUtils.toMillis(v)/1000));
                    }
                    break;
                }
				case 'v': {
					final String v = readLine("Verbose level", Integer.toString(verbose));
					// Clearing the prompt with a leading space yields null, which parseInt turns
					// into 0 and so silences event output.
					verbose = parseInt(v, 0);
					break;
				}
				case 'A':
					showArchives();
					break;
				case '?':
					System.out.print(menu);
					break;
				default:
					break;
				}
			} catch (Exception ie) {
				System.err.println();
				System.err.println(ie.toString());
				ie.printStackTrace(System.err);
				System.err.println();
			}
		}
	}	
	
	/**
	 * A cleared answer (null) leaves the span unchanged; otherwise only the start is replaced and
	 * the end is kept.
	 */
	private TimeSpan updateStartTime() throws IOException {
		final String value = readLine("Start time", span.startToString());
		if (value != null) {
			return new TimeSpan(TimeUtils.parse(value), span.getEnd());
		} 
		return span;
	}
	
	private TimeSpan updateEndTime() throws IOException {
		final String value = readLine("End time", span.endToString());
		if (value != null) {
			return new TimeSpan(span.getStart(), TimeUtils.parse(value));
		}
		return span;
	}

	private final String readLine()  throws IOException {
		return stdin.readLine();
	}	
	
	/**
	 * Returns the default on an empty line, null when the line starts with a space, and the raw
	 * line otherwise; a null default is shown as "[null]".
	 */
	private final String readLine(String prompt, String defStr)  throws IOException {
		System.out.format("%s[%s]: ", prompt, defStr);
		final String line = stdin.readLine();
		if (Strings.isEmpty(line)) {
			return defStr;
		}
		// a leading space clears the value
		if (line.indexOf(' ') == 0) {
			return null;
		}
		return line;
	}
	
	private final void print(Event event) {
		if (verbose > 0) { 
			System.out.printf("# time: %s, uid: %s%n", TimeUtils.toIso8601String(event.getTime()), event.uuid());
		}
		if (verbose == VERBOSE_EVENT_DATA) {
			// The event's map is unflattened back into nested maps before it is formatted.
			final Map<String, Object> map = Maps.unflatten(event.getMap());
			System.out.println(Event.toString(0, map));
		}		
	}
	
	private final void archiveSummary() throws IOException {
		limit = readLine("limit", limit);
		showArchiveSummary(parseInt(limit, 10));
	}
	
	/**
	 * Each row's time is the histogram start offset by the periods already printed: with periods
	 * 60 and 60, rows show start and start+60, and the total row shows start+120 with the summed
	 * seconds and events.
	 */
	private final void showArchiveSummary(int n) throws IOException {
		try {
			final Histogram histogram = finder.getTimeHistogram(span, n);
			final Sample[] samples = histogram.samples();
			if (samples != null) {
				System.out.format("%-21s%12s%12s%12s%n", "time", "seconds", "events", "rate");
				int secs = 0;
				long events = 0;
				// This local shadows the span field, so rows use the span the histogram reports,
				// not the requested one.
				final TimeSpan span = histogram.span();
				for(Sample s : samples) {
					System.out.format("%s%,12d%,12d%,12d%n", 
							TimeUtils.toString(span.start() + secs), 
							s.period(),
							s.events(),
							s.events()/s.period());
					secs += s.period();
					events += s.events();
				}
				System.out.println("---------------------");
				System.out.format("%s%,12d%,12d%,12d%n", 
						TimeUtils.toString(span.start() + secs), 
						secs,
						events,
						events/secs);
			}
		} catch (InterruptedException e) {
			System.out.println("Interrupted");
		}
	}
	
	/**
	 * The rate is events per second; 500 events in 250 ms gives 500*1000/250 = 2000 eps, and when
	 * no whole millisecond has passed the count itself is shown as the rate.
	 */
	private final static void printStats(long start, long count) {
		final int dur = (int) (System.currentTimeMillis() - start);
		final long rate = (dur > 0) ? (count*1000L)/dur : count;
		System.out.println();
		System.out.format("Found %,d events for %.3f sec, rate=%,d eps%n", count, (double)dur/1000, rate);
	}

	/**
	 * Failures inside the search are caught and reported here instead of reaching run;
	 * try-with-resources closes the input on every path.
	 */
	private final void search() throws IOException {
		query = readLine("query", query);
		filter = readLine("filter", filter);
		limit = readLine("limit", limit);
		try(EventInput in = finder.search(span, query, filter)) {
			// A cleared limit falls back to 12 here.
			final int n = parseInt(limit, 12);
			final long start = System.currentTimeMillis();
			long count = 0;
			Event event;
			// Stops at n events or when read returns null, whichever comes first.
			while (count < n) {
				if ((event = in.read()) != null) {
					++count;
					print(event);
				} else {
					break;
				}
			}
			printStats(start, count);
		} catch (Exception e) {
			System.err.println("ERROR: Archive search failed.");
			e.printStackTrace();
		}
	}

	private final void print() throws IOException {
		limit = readLine("limit", limit);
		// The clock starts before the input is opened, so the reported time includes opening it;
		// unlike search, exceptions propagate to run.
		final long start = System.currentTimeMillis();
		try(EventInput in = finder.createEventInput(span)) {
			final int n = parseInt(limit, 10);
			long count = 0;
			Event event;
			while (count < n) {
				if ((event = in.read()) != null) {
					++count;
					print(event);
				} else {
					break;
				}
			}
			printStats(start, count);
		}
	}

	private final void topN() throws IOException {
		field = readLine("field", field);
        // A cleared field skips the command entirely, without prompting for the limit.
        if (field != null) {
            limit = readLine("top N", limit);
            try {
                final long start = System.currentTimeMillis();
                printTopN(start, finder.getTopNByField(span, field, parseInt(limit, 10)));
            } catch (InterruptedException e) {
                System.out.println("Interrupted");
            }
        }
	}

    private final void topNQ() throws IOException {
        field = readLine("field", field);
        if (field != null) {
            query = readLine("query", query);
            filter = readLine("filter", filter);
            limit = readLine("top N", limit);
            try {
                final long start = System.currentTimeMillis();
                printTopN(start, finder.getTopNByField(span, query, filter, field, parseInt(limit, 10)));
            } catch (InvalidExpressionException eq) {
                System.err.println("Invalid query expression: " + query);
            } catch (InterruptedException e) {
                System.out.println("Interrupted");
            }
        }
    }

    private static void printTopN(long start, FieldSample[] samples) {
        long total = 0;
        if (samples != null) {
            for(int i = 0; i < samples.length; i++) {
                final String val = samples[i].value().toString();
                if (!val.isEmpty()) {
                    System.out.format("%2s) %,12d: %s%n", i+1, samples[i].events(), val);
                    total += samples[i].events();
                }
            }
        }
        printStats(start, total);
    }

	private final void groupBy() throws IOException {
		field = readLine("fields", field);
		if (field != null) {
			query = readLine("query", query);
			filter = readLine("filter", filter);
			limit = readLine("limit", limit);
			try {
				final long start = System.currentTimeMillis();
				// The field answer may name several fields; Strings.split turns it into the
				// grouping keys, and the consumer receives every matching event before result
				// picks the top groups.
				final GroupingConsumer consumer = GroupingConsumer.create(Strings.split(field));
				finder.search(span, query, filter, consumer);
                final FieldSample[] res = consumer.result(parseInt(limit, 10));
                printTopN(start, res);
                printTimeDur(start);
			} catch (InvalidExpressionException eq) {
				System.err.println("Invalid query expression: " + query);
			}
		}
	}

    /**
     * Uses QueryBasedAggregator instead of a consumer; InterruptedException propagates to run,
     * where it is printed.
     */
    private final void parallelGroupBy() throws IOException, InterruptedException {
        field = readLine("fields", field);
        if (field != null) {
            query = readLine("query", query);
            filter = readLine("filter", filter);
            limit = readLine("limit", limit);
            final long start = System.currentTimeMillis();
            final QueryBasedAggregator agg = new QueryBasedAggregator(finder);
            final Group[] res = agg.execute(
                    span, query, filter, Strings.split(field), parseInt(limit, 10));
            System.out.println(Strings.toString(res));
            printTimeDur(start);
        }
    }

    private String interval = "10m";
	/**
	 * Static, so the last uuid is shared by every instance and offered as the default on the next
	 * lookup.
	 */
	private static String uuid;

	private final void histogram() throws IOException, InterruptedException {
		field = readLine("fields", field);
		interval = readLine("time interval", interval);
        query = readLine("query", query);
        filter = readLine("filter", filter);
        // The limit is prompted for only when grouping fields are given, but it is still passed to
        // execute.
        if (!Strings.isEmpty(field)) {
            limit = readLine("limit", limit);
        }
		final long start = System.currentTimeMillis();
		final TimeHistogram histogram = new TimeHistogram(finder);
		final Collection<Group> res = histogram.execute(
			span,
			fields(field),
			interval,
            query,
            filter,
            parseInt(limit, 10)
			);

		// Three output forms: without fields each group value is a time whose count is printed;
		// with fields and an interval each time group also lists its subgroups; with the interval
		// cleared each group prints via toString.
		if (Strings.isEmpty(field)) {
			res.forEach(g -> {
				System.out.printf("%s (%s): %,d%n", TimeUtils.toString((Long) g.value()), g.value(), g.count());
			});
		} else if (! Strings.isEmpty(interval)) {
		    res.forEach(g ->{
                System.out.printf("%s (%s): %,d%n%s%n%n",
                        TimeUtils.toString((Long)g.value()), g.value(), g.count(), g.groupsToString());
            });
        } else {
            res.forEach(g -> {System.out.printf("%s%n", g);});
        }
		printTimeDur(start);
	}

	private static Collection<String> fields(String field) {
		// A cleared field gives null rather than an empty collection.
		return (field != null) ? Strings.split(field) : null;
	}
	
	private void findOne() throws IOException {
		uuid = readLine("event uuid", uuid);		
		// If the prompt was cleared, null is passed to readEvent.
		print(finder.readEvent(uuid));
	}
	
	/**
	 * Counts matches with a consumer; an invalid expression propagates to run.
	 */
	private void countEvents() throws IOException, InvalidExpressionException {
		query = readLine("query", query);
		filter = readLine("filter", filter);
		final long start = System.currentTimeMillis();
		final CountingConsumer consumer = new CountingConsumer();
		finder.search(span, query, filter, consumer);
		printStats(start, consumer.counter());
	}

	private void parallelCountEvents() throws IOException {
		query = readLine("query", query);
		filter = readLine("filter", filter);
		// Arguments are evaluated left to right, so the start time is read before the aggregator
		// runs, and the printed duration covers its execution.
		printStats(System.currentTimeMillis(), new CountingAggregator(finder).execute(span, query, filter));
	}
	
	private void showArchiveFiles() {
		for (Iterator<SymcArchiveFile> it = finder.fileIterator(); it.hasNext(); ) {
			final SymcArchiveFile file = it.next();
			System.out.println(TimeUtils.toString(file.getTime()) + ": " + file.getPath());
		}
	}

	private void showArchives() throws IOException {
		// Collects the archives found under home into a fresh list.
		final List<Path> archives = EventFinder.archives(Paths.get(home), new ArrayList<Path>());
		if (archives.isEmpty()) {
			System.out.println("No archives found");
		} else {
			archives.forEach(System.out::println);
		}
	}
	
	private void dumpIndexedFields() throws IOException {
		finder.getIndexedFields().forEach(System.out::println);
	}
	
	private void printFieldTable() throws IOException {
		// Only the exact answer "y" counts as yes; any other text or a cleared answer means no.
		final boolean indexed = "y".equals(readLine("indexed only", "y"));
		final boolean recursive = "y".equals(readLine("recursive", "n"));
		for (Iterator<SymcArchiveFile> it = finder.fileIterator(); it.hasNext(); ) {
			final String basename = it.next().getBaseName();
			System.out.printf("Archive file[%s]: %s%n", indexed, basename);
			final FieldTable table = new FieldTable();
			NameReader.getNameIndex(basename, table);
			table.dump(indexed);
			System.out.println();
			// Without recursion only the first archive file's table is printed.
			if (!recursive) { 
				break;
			}
		}
	}
	
	private void printFieldUsage() throws IOException, InvalidExpressionException {
		final FieldNameStats stats = new FieldNameStats();
		// Reuses the last query and filter without prompting, and updates the statistics with each
		// matching event's map.
		finder.search(span, query, filter, event -> stats.update(event.getMap()));
		stats.print();
	}


	private static int parseInt(String value, int defaultValue) {
		// Null yields the default; non-numeric text throws NumberFormatException to the caller.
		return value != null ? Integer.parseInt(value) : defaultValue;
	}
	
	private TimeSpan timespan(int timespan) throws IOException {
	    // A non-positive count keeps the current span.
	    if (timespan <= 0) {
	        return span;
	    }

        finder.scanArchive();
        final TimeSpan span = finder.getArchiveTimeSpan();

        // The first event read from the negated archive span is reported as the last logged event.
        try (EventInput in = finder.createEventInput(span.negate())) {
            Event event = in.read();
            if (event != null) {
                System.out.printf("Last logged event: %s %s%n", TimeUtils.toIso8601String(event.getTime()), event.uuid());
                // The end is one second past that event, so the event falls inside the window: an
                // event at second 1000 with 3600 gives the span from -2599 to 1001.
                final int time = event.getTimeInSec() + 1;
                return new TimeSpan(time - timespan, time);
            }
        }
        
        // With no event found, the span becomes TimeSpan.All.
        return TimeSpan.All;
	}	
}
