/*
 * Base for commands that search one or more event archives and print each event as key=value text,
 * CSV rows or JSON. The constructor builds an EventFinder and fills any open end of the requested
 * time range from the archive's own span. Setters then choose separator, columns, mode and limits.
 * The text printers share one StringBuilder: each clears it, appends fields each followed by the
 * separator, trims the last separator and prints, so one instance cannot print from several
 * threads at once. In CSV mode the column list grows as new keys appear, unless a column file
 * fixed it.
 */
package com.lanretro.archive.cli;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventFinder;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.Json;
import com.lanretro.archive.utils.Maps;
import com.lanretro.archive.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class Finder implements Runnable {
    final String firstHome;
	protected final String home;
	protected final EventFinder finder;

	protected TimeSpan span;

	String separator;
	boolean toLowerCase;
	boolean updateEventTime = false;
    Collection<String> timeFields = Collections.emptyList();
	private final List<String> columns = new ArrayList<>(200);
	boolean fixedColumns;
	int mode;
	static final int CSV = 1;
	static final int JSON = 2;
	private final StringBuilder sb = new StringBuilder(32*1024);
	final String lineSeparator = System.getProperty("line.separator");
	private int separatorLength;
	protected final Date date = new Date();
	protected long N;

	Finder(String home, long from, long to) throws IOException {
        // A comma past index 0 means a list: it is split on commas with surrounding whitespace
        // dropped, and the first entry becomes firstHome. A leading comma takes the single-path
        // branch.
        if (home.indexOf(',') > 0) {
            final String[] dirs = home.split("\\s*,\\s*");
            this.finder = EventFinder.create(dirs);
            this.home = home;
            this.firstHome = dirs[0];
        } else {
            this.finder = EventFinder.create(Paths.get(home).toAbsolutePath().normalize());
            this.home = home;
            this.firstHome = home;
        }
        this.span = timespan(finder.getArchiveTimeSpan(), from, to);

        // The default separator is the line separator, so each field prints on its own line.
        setSeparator(lineSeparator);
	}

	/**
	 * Zero leaves that end open, e.g. from=0, to=500 over an archive spanning 100..900 yields
	 * 100..500.
	 */
	private static TimeSpan timespan(TimeSpan span, long from, long to) {
        return new TimeSpan(from == 0 ? span.getStart() : from,  to == 0 ? span.getEnd() : to);
    }

	void printEvent(final Event event) {
		final Map<String, Object> map = event.getMap();
		// Keys are sorted so every event lists its fields in the same order whatever the map's
		// order.
		final List<String> sorted = asSortedList(map.keySet());
		sb.setLength(0);
		print(map, sorted);
	}

	void printFixed(final Event event) {
		final Map<String, Object> map = event.getMap();
		sb.setLength(0);
		// Only the configured columns print here; a column absent from the event prints as null.
		sb.append("time=").append(TimeUtils.toString(event.getTime())).append(separator);
		print(map, columns);
	}

	private void print(final Map<String, Object> map, final List<String> fields) {
		for(final String col: fields) {
			final Object item = map.get(col);
			sb.append(col).append('=');
			if (item instanceof String) {
				sb.append('"').append(item).append('"');
			} else if(item instanceof Date) {
				sb.append(TimeUtils.toString((Date) item));
			} else if (item != null) {
				sb.append(item.toString());
			} else {
                sb.append("null");
            }
			sb.append(separator);
		}
		removeLastSeparator();
		System.out.println(sb.toString());
	}

	void printCsv(final Event event) {
		final Map<String, Object> map = event.getMap();
		sb.setLength(0);
		sb.append('"').append(TimeUtils.toString(event.getTime())).append('"').append(separator);
		for (final String col: columns)
			printValue(map.remove(col));
		if (!fixedColumns && !map.isEmpty()) {
			final Set<Map.Entry<String, Object>> fields = map.entrySet();
			for (Map.Entry<String, Object> entry: fields) {
				printValue(entry.getValue());
				columns.add(entry.getKey());
			}
		}
		removeLastSeparator();
		System.out.println(sb.toString());
	}

	static void printJson(final Event event) {
		final Map<String, Object> map = event.getMap();
		// log_time is added to the event's map before unflattening, so it appears beside the
		// event's own fields.
		map.put("log_time", TimeUtils.toIso8601String(event.getTime()));
		if (Main.pretty) {
			System.out.println(Json.format(Maps.unflatten(map)));
		} else {
			System.out.println(Json.toString(Maps.unflatten(map)));
		}
    }

	void printColumnNames() {
		sb.setLength(0);
		sb.append("time").append(separator);
		for(final String col: columns) {
			sb.append(col).append(separator);
		}
		removeLastSeparator();
		System.out.println(sb.toString());
	}

	/**
	 * A null value still appends the separator, so it leaves an empty cell and keeps later columns
	 * aligned.
	 */
	private final void printValue(final Object item) {
		if (item instanceof String) {
			final String tmp = escape((String) item);
			if (tmp != null) {
				sb.append('"').append(tmp).append('"');
			}
		} else if(item instanceof Date) {
			sb.append('"').append(TimeUtils.toString((Date) item)).append('"');
		} else if (item != null) {
			sb.append(item.toString());
		}
		sb.append(separator);
	}

	/**
	 * Strips every double quote instead of doubling it, e.g. a"b"c becomes abc; a string made only
	 * of quotes yields null, which printValue writes as an empty cell.
	 */
	private static final String escape(final String s) {
		// With no quote present, the original string is returned without copying.
		final int pos = s.indexOf('"');
		if (pos >= 0) {
			final char[] chars = s.toCharArray();
			int count = 0;
			for(final char ch : chars) {
				if (ch != '"') {
					chars[count++] = ch;
				}
			}
			return count > 0 ? new String(chars, 0, count) : null;
		}
		return s;
	}

	final void setSeparator(final String separator) {
		this.separator = separator;
		this.separatorLength = separator.length();
	}
	
	/**
	 * Skipped when the separator is the line separator, so such records keep one trailing newline.
	 * E.g. with "," and buffer "a=1,b=2," (length 8), the length becomes 7.
	 */
	private final void removeLastSeparator() {
		if (!lineSeparator.equals(separator)) {
			final int n = sb.length();
			if (n > separatorLength)
				sb.setLength(n - separatorLength);
		}
	}
	
	/**
	 * This is a character class: each run of whitespace, commas or asterisks splits.
	 */
	private static final String FIELD_DELIM = "[\\s*,]+";

	/**
	 * fixedColumns is set only when the file exists, so a missing file leaves CSV columns growing
	 * from the events.
	 */
	final void setColumns(final File file) throws IOException {
		if (file.exists() && file.isFile()) {
			try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ( (line = reader.readLine()) != null) {
					// Lines are trimmed before the '#' check, so indented comment lines are
					// skipped too.
					if (!(line = line.trim()).isEmpty() && line.charAt(0) != '#') {
						Collections.addAll(columns, line.split(FIELD_DELIM));
					}
				}
			}
			this.fixedColumns = true;
		}
	}

	final void setEventLimit(final long eventLimit) {
		this.N = eventLimit;
	}

	final void setMode(final int mode) {
		this.mode = mode;
	}

	final void setToLowerCase(final boolean toLowerCase) {
		this.toLowerCase = toLowerCase;
	}

	final void updateEventTime(final boolean updateEventTime) {
		this.updateEventTime = updateEventTime;
	}

    void updateTimeField(final Collection<String> field) {
		this.timeFields = field;
	}

    /**
     * Natural String order is case-sensitive, so uppercase keys sort before lowercase ones.
     */
    private static <T extends Comparable<? super T>> List<T> asSortedList(final Collection<T> c) {
		final List<T> list = new ArrayList<>(c);
		Collections.sort(list);
		return list;
	}
}
