/*
 * Combines several EventFinder instances into one by sending each query to every wrapped finder
 * and merging the answers. Event streams from createEventInput and search are merged by time
 * through MultiEventInput. Histograms are summed slot by slot, top-N counts are summed per value
 * key, and file iterators and split results are joined in list order. readEvent returns the first
 * hit in list order. The constructor keeps the given list by reference, so its order decides which
 * finder wins and the order of joined output.
 */
package com.lanretro.archive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiArchiveFinder implements EventFinder {
	private static final Logger logger = LoggerFactory.getLogger(MultiArchiveFinder.class);
    private final List<EventFinder> finders;

    MultiArchiveFinder(List<EventFinder> eventFinderList) {
        finders = eventFinderList;
    }

    @Override
    public EventInput createEventInput(TimeSpan span) {
        // A finder that throws leaves a null slot; MultiEventInput's next() treats a null input as
        // empty, so merging goes on with the other finders.
        EventInput[] list = new EventInput[finders.size()];
        for (int i = 0; i < list.length; i++) {
        	try {
                list[i] = finders.get(i).createEventInput(span);
        	} catch (Exception ex) {
        		list[i] = null;
        		logger.warn("Unable to read: {}", finders.get(i), ex);
        	}
        }
        // A negative span length means reading backwards in time, so the comparator is reversed to
        // emit newest first: for times 10 and 20, compare gives Long.compare(20, 10) > 0, so the
        // merge loop picks 20 first.
        if (span.seconds() < 0) {
            return new MultiEventInput(list, (e1, e2) -> Long.compare(e2.time, e1.time));
        }
        return new MultiEventInput(list);
    }

    @Override
    public TimeSpan getArchiveTimeSpan() {
        // Start begins at Integer.MAX_VALUE and end at 0 so the first finder's span replaces both;
        // with no finders the result is the span (Integer.MAX_VALUE, 0).
        int start = Integer.MAX_VALUE;
        int end = 0;

        for (EventFinder eventFinder : finders) {
            TimeSpan span = eventFinder.getArchiveTimeSpan();
            if (start > span.start) start = span.start;
            if (end < span.end) end = span.end;
        }

        return new TimeSpan(start, end);
    }

	@Override
	public Histogram getTimeHistogram(TimeSpan ts, int N) throws IOException, InterruptedException {
		// Every finder is asked for the same span and slot count, so slot i covers the same
		// interval in each answer and can be summed.
		TimeSpan span = TimeSpan.timespan(ts, getArchiveTimeSpan());
		// A zero or negative N is treated as one slot.
		int slots = N > 0 ? N : 1;
		Sample [] resultSamples = new Sample[slots];
		for (EventFinder eventFinder : finders) {
			Sample [] samples = eventFinder.getTimeHistogram(span, slots).samples;
			for (int i = 0; i < slots; ++i) {
				// The first finder's Sample objects are adopted and then incremented in place by
				// the others, e.g. slot counts 3 and 5 leave 8 in the first finder's sample.
				if (resultSamples[i] == null) {
					resultSamples[i] = samples[i];
				} else {
					resultSamples[i].inc(samples[i].events());
				}
			}
		}
		 
		return new Histogram(span, resultSamples);
	}
	
	@Override
	public Collection<String> getIndexedFields() throws IOException {
		Set<String> fields = new HashSet<>();
		for (EventFinder eventFinder : finders) {
			fields.addAll(eventFinder.getIndexedFields());
		}

		// An empty set becomes an immutable empty list; otherwise the HashSet itself is returned,
		// in no set order.
		if (fields.isEmpty()) {
			return Collections.emptyList();
		} else {
		    return fields;
		}
	}
	
	@Override
	public Iterator<SymcArchiveFile> fileIterator() {
		// Chains each finder's file iterator in list order: it is the current finder's iterator
		// and fit holds the remaining finders. The initializer opens the first one, so it is null
		// only when there are no finders.
		return new Iterator<SymcArchiveFile>() {
			private final Iterator<EventFinder> fit = finders.iterator();
			Iterator<SymcArchiveFile> it;
		{
			if (fit.hasNext()) {
				it = fit.next().fileIterator();
			}
		}

		@Override public boolean hasNext() {
			// Skips finders whose iterators are empty until one has a file or the finders run out.
			while (it != null && !it.hasNext() && fit.hasNext()) {
				it = fit.next().fileIterator();
			}
			return it != null && it.hasNext();
		}
		
		@Override public SymcArchiveFile next() {
			if (it == null) {
				throw new NoSuchElementException();
			}
				
			if (hasNext()) {
				SymcArchiveFile next = it.next();
				// Moves to the next finder as soon as the current one runs dry; hasNext() also
				// skips finders that have no files.
				if (!it.hasNext() && fit.hasNext()) {
					it = fit.next().fileIterator();
				}
				return next;
			}
				
			// After exhaustion it is set to null so later next() calls fail at the null check.
			it = null;
			throw new NoSuchElementException();
		}};
	}

	@Override
	public Iterator<SymcArchiveFile> fileIterator(TimeSpan span) {
		// Same chaining as fileIterator(), but each finder's iterator is restricted to the given
		// span.
		return new Iterator<SymcArchiveFile>() {
			private final Iterator<EventFinder> fit = finders.iterator();
			Iterator<SymcArchiveFile> it;
		{
			if (fit.hasNext()) {
				it = fit.next().fileIterator(span);
			}
		}

		@Override public boolean hasNext() {
			while (it != null && !it.hasNext() && fit.hasNext()) {
				it = fit.next().fileIterator(span);
			}
			return it != null && it.hasNext();
		}
		
		@Override public SymcArchiveFile next() {
			if (it == null) {
				throw new NoSuchElementException();
			}
				
			if (hasNext()) {
				SymcArchiveFile next = it.next();
				if (!it.hasNext() && fit.hasNext()) {
					it = fit.next().fileIterator(span);
				}
				return next;
			}
				
			it = null;
			throw new NoSuchElementException();
		}};
	}
	
	@Override
	public Collection<EventFinder> split() throws IOException {
		// Joins what each finder returns from split, so the result holds those finders and not
		// this wrapper.
		Collection<EventFinder> result = new ArrayList<>();
		for (EventFinder finder : finders) {
			result.addAll(finder.split());
		}
		return result;
	}
	
	@Override
	public Collection<EventFinder> split(TimeSpan span) throws IOException {
		Collection<EventFinder> result = new ArrayList<>();
		for (EventFinder finder : finders) {
			result.addAll(finder.split(span));
		}
		return result;
	}
	
	@Override
    public FieldSample[] getTopNByField(TimeSpan span, String field, int N) {
    	// Finders are queried in parallel for at least MAX_TOP_N entries, so when N is smaller
    	// each list is longer than N and values below N in one finder still count in the summed
    	// ranking. A finder that fails contributes an empty array.
    	List<FieldSample[]> res = finders.stream()
    			.parallel()
    			.map((EventFinder f) -> {
					try {
						return f.getTopNByField(span, field, Math.max(MAX_TOP_N, N));
					} catch (InterruptedException | IOException e) {
						logger.warn("top-n exception", e);
						return new FieldSample[0];
					}
				})
    			.collect(Collectors.toList());
    	return merge(res, N);
	}
    
    private static FieldSample[] merge(final List<FieldSample[]> res, final int n) {
    	// Counts are summed per FieldSample.makeKey of the value. The first sample seen for a key
    	// is kept and incremented in place, e.g. 4 and 6 give one sample with 10. The top n by
    	// descending count are then returned.
    	Map<String, FieldSample> map = new HashMap<>();
    	res.forEach(a -> {
    		for (FieldSample s : a) {
    			String key = FieldSample.makeKey(s.value());
    			FieldSample agg = map.get(key);
    			if (agg == null) {
    				map.put(key, s);
    			} else {
    				agg.inc((int)s.events());
    			}
    		}
    	});
    	return FieldSample.sort(map, FieldSample.DescComparator, n);
    }
    
	@Override
	public FieldSample[] getTopNByField(TimeSpan span, String query, String field, int N) throws IOException, InvalidExpressionException {
		// Runs a full merged search and counts the field in a GroupingConsumer.
		GroupingConsumer consumer = GroupingConsumer.create(field);
	    search(span, query, consumer);
	    return consumer.result(N);
	}
	
	@Override
	public FieldSample[] getTopNByField(TimeSpan span, String query, String filter, String field, int N) throws IOException, InvalidExpressionException {
		GroupingConsumer consumer = GroupingConsumer.create(field);
	    search(span, query, filter, consumer);
	    return consumer.result(N);
	}

	@Override
	public Event readEvent(EventGuid guid) throws IOException {
		return readEvent(guid.toString());
	}
    
	@Override
    public Event readEvent(String guid) throws IOException {
	    // Finders are tried in list order and the first non-null event wins; null means no finder
	    // returned it.
	    for (EventFinder eventFinder : finders) {
	    	Event curEvent = eventFinder.readEvent(guid);
	    	if (curEvent != null) {
	    		return curEvent;
	    	}
	    }
	    
	    return null;
    }
	
	@Override
	public void scanArchive() {
		 finders.forEach(EventFinder::scanArchive);
	}
	
	@Override
	public ArchiveFinderCheckpoint.Checkpoint[] checkpoint() {
	    List<ArchiveFinderCheckpoint.Checkpoint> checkpoints = new ArrayList<>();
		// Checkpoints are gathered in finder order into one flat array.
		finders.forEach(f -> checkpoints.addAll(Arrays.asList(f.checkpoint())));
		return checkpoints.toArray(new ArchiveFinderCheckpoint.Checkpoint[0]);
	}
	
	@Override
	public EventInput search(TimeSpan span, String exp) throws IOException, InvalidExpressionException {
		// Unlike createEventInput, a finder that throws here stops the call and no MultiEventInput
		// is built.
		EventInput[] list = new EventInput[finders.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = finders.get(i).search(span, exp);
		}
		return new MultiEventInput(list);
	}
	
	@Override
	public EventInput search(TimeSpan span, String exp, String filter) throws IOException, InvalidExpressionException {
		EventInput[] list = new EventInput[finders.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = finders.get(i).search(span, exp, filter);
		}
		return new MultiEventInput(list);
	}
	
	@Override
	public EventInput search(TimeSpan span, String exp, EventFilter filter) throws IOException, InvalidExpressionException {
		EventInput[] list = new EventInput[finders.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = finders.get(i).search(span, exp, filter);
		}
		return new MultiEventInput(list);
	}
	
	@Override
	public void search(TimeSpan span, String exp, String filter, Consumer<Event> consumer) throws IOException, InvalidExpressionException {
		// try-with-resources closes the merged input, which interrupts its merging thread, even if
		// the consumer throws.
		try(EventInput in = search(span, exp, filter)) {
			for (Event event = in.read(); event != null; event = in.read()) {
				consumer.accept(event);
			}
		}
	}

	@Override
	public void search(TimeSpan span, String exp, Consumer<Event> consumer) throws IOException, InvalidExpressionException {
		try(EventInput in = search(span, exp)) {
			for (Event event = in.read(); event != null; event = in.read()) {
				consumer.accept(event);
			}
		}
	}
}
