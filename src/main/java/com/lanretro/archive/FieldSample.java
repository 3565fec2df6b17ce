/*
 * Pairs a field value with a running event count, keyed by a normalized form of the value so that
 * equal values share one map entry. Callers accumulate counts with inc(), then sort() orders a
 * map's samples with one of the two comparators and keeps at most n of them as an array.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.Json;
import com.lanretro.archive.utils.Strings;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * An object of the class represents a sampling of field values
 * and their frequency counts.
 */
public class FieldSample 
{
	private static final String CountField = "count";
	private static final String ValueField = "value";
	
	private final String key;
	private final Object value;
	private long count;

	FieldSample(final Object value) { 
		this(value,0L);
	}

	private FieldSample(final Object value, long events) { 
		this.count = events;
		this.value = value; 
		this.key = makeKey(value);
	}

	public final void inc(int count) { this.count += count; }
	public final Object value() { return value; }
	public final long events() { return count; }
	public String toString() { return Json.toString(toMap()); }
	public Map<String, Object> toMap() { 
		Map<String, Object> group = new HashMap<String, Object>(2);
		group.put(CountField, this.count);
		group.put(ValueField, this.value);
		return group; 
	}
	
	@Override
	public boolean equals(final Object o) {
		// Equality and hash use only the key, so two samples of the same value with different
		// counts are equal.
		return this == o || !(o == null || getClass() != o.getClass()) && this.key.equals(((FieldSample)o).key);
	}

	@Override
	public int hashCode() {
		return this.key.hashCode();
	}

    /**
     * Swapping the arguments puts the largest count first, e.g. counts 3, 21, 1 sort to 21, 3, 1.
     */
    static final Comparator<FieldSample> DescComparator = (FieldSample s1, FieldSample s2) -> Long.compare(s2.events(), s1.events());

	static final Comparator<FieldSample> AscComparator = (FieldSample s1, FieldSample s2) -> Long.compare(s1.events(), s2.events());
	
	public static final FieldSample[] sort(final Map<String, FieldSample> map, final Comparator<FieldSample> c, final int n) {
		return toArray(limit(sort(map, c), n));
	}
	
	public static final Stream<FieldSample> sort(final Map<String, FieldSample> map, final Comparator<FieldSample> c) {
		return map.values().stream().sorted(c);
	}
	
	/**
	 * An n of zero or less keeps every sample.
	 */
	public static final Stream<FieldSample> limit(final Stream<FieldSample> s, final int n) { return n > 0 ? s.limit(n) : s; }

	private static final FieldSample[] toArray(final Stream<FieldSample> s) { return s.toArray(FieldSample[]::new); }

	public static final String makeKey(Object o) { 
		// Strings go through Strings.normalize; any other value uses its JSON text as the key.
		return o instanceof String ? Strings.normalize((String) o) : Json.toString(o); 
	}
}
