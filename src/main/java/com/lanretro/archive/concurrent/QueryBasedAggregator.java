/*
 * Groups matching events by the values of one or more fields, nesting one level per field, and
 * returns the top or bottom groups. A single field with no query and no filter is answered from
 * the finder's top-N lookup. Otherwise each split of the span is searched into its own map of
 * nested Group.Groups, the maps are merged into one, and the merged groups are sorted and cut by
 * the limit. The sign of limit picks the order and its size the cut, with zero keeping every
 * group.
 */
package com.lanretro.archive.concurrent;

import com.lanretro.archive.EventFinder;
import com.lanretro.archive.FieldSample;
import com.lanretro.archive.Group;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.Maps;
import com.lanretro.archive.utils.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QueryBasedAggregator extends Aggregator {
    private final static Logger logger = LoggerFactory.getLogger(QueryBasedAggregator.class);

    public QueryBasedAggregator(EventFinder finder) {
        super(finder);
    }

    public Group[] execute(TimeSpan span, String query, String filter, Collection<String> fields, int limit)
    throws IOException, InterruptedException
    {
        // Only the one-field, unfiltered case can use the precomputed per-field top N.
        if ((fields.size() == 1) && Strings.isEmpty(query) && Strings.isEmpty(filter)) {
            String field = fields.iterator().next();
            return topN(finder.getTopNByField(span, field, limit));
        }
        return sort(compute(span, query, filter, fields, limit), limit);
    }

    private Map<Object, Group.Groups> compute(TimeSpan span, String query, String filter, Collection<String> fields, int limit) {
            try {
                Collection<EventFinder> finders = split(span);
                Map<Object, Group.Groups> result;
                switch (finders.size()) {
                    case 0:
                        return Collections.emptyMap();
                    case 1:
                        // A single split is returned directly, with no merge map.
                        return aggregate(finders.iterator().next(), span, query, filter, fields, limit);
                    default:
                        // Initial capacity is at least 1024, or limit if larger. The splits are
                        // aggregated in parallel and merged one at a time.
                        result = new HashMap<>(Math.max(limit, 1024));
                        // forEachOrdered applies reduce to one map at a time, so the shared
                        // HashMap is never written by two threads at once.
                        finders.parallelStream().
                            map(f-> aggregate(f, span, query, filter, fields, limit)).
                            forEachOrdered(map->reduce(map, result));
                }
                return result;
            } catch (Exception e) { // runtime exceptions are caught as well so the query completes
                logger.warn("Unable to read archives {}, error: {}", finder, e);
            }
        return Collections.emptyMap();
    }

    private static Map<Object, Group.Groups> aggregate(EventFinder finder, TimeSpan span,
           String query, String filter, Collection<String> fields, int limit) {
        // Each split builds its own map, so searches of different splits share no state.
        Map<Object, Group.Groups> result = new HashMap<>(Math.max(limit, 1024));
        try {
            // Every event gets a fresh iterator over fields and descends one group level per
            // field.
            finder.search(span, query, filter, event -> aggregate(event.getMap(), fields.iterator(), result));
        } catch (IOException | InvalidExpressionException e) {
            logger.warn("Read archive {} failed, error: {}", finder, e);
        }
        return result;
    }

    private static Group[] topN(FieldSample[] samples) {
        Group[] result = new Group[samples.length];
        for (int i = 0; i < samples.length; i++) {
            result[i] = toGroup(samples[i]);
        }
        return result;
    }

    private static Group toGroup(FieldSample sample) {
        return new Group(sample.value(), sample.events());
    }

    private static Group[] sort(Map<Object, Group.Groups> result, int limit) {
        // A positive limit sorts with the descending comparator and keeps limit groups, -5 sorts
        // with the ascending one and keeps 5, and 0 keeps every group.
        if (limit > 0) {
            return Group.Groups.sort(result.values(), Group.Groups.DescComparator, limit);
        }
        if (limit < 0) {
            return Group.Groups.sort(result.values(), Group.Groups.AscComparator, -limit);
        }
        return Group.Groups.sort(result.values(), Group.Groups.DescComparator, result.size());
    }

    private static void aggregate(Map<String, Object> event, Iterator<String> fields, Map<Object, Group.Groups> result) {
        Object value = Maps.getNested(event, fields.next());
        // The key made from the value is used for lookup, while the group stores the raw value.
        Object key = Group.Groups.makeKey(value);
        Group.Groups group = result.get(key);
        if (group == null) {
            group = new Group.Groups(value, 1L);
            result.put(key, group);
        } else {
            group.inc();
        }
        if (fields.hasNext()) {
            // Recurses into this group's sub-map with the next field, so fields [a, b] count the b
            // values under each a value.
            aggregate(event, fields, group.next());
        }
    }

    /**
     * Merges map into acc in place: a missing key takes the other map's group object itself, and a
     * matching key adds the counts and merges the sub-levels recursively, or adopts the whole
     * sub-map if acc's group has none.
     */
    private static void reduce(Map<Object, Group.Groups> map, Map<Object, Group.Groups> acc) {
        map.forEach((value, group) -> {
            Group.Groups g = acc.get(value);
            if (g == null) {
                acc.put(value, group);
            } else {
                g.inc(group.count());
                if (group.hasNext()) {
                    if (g.hasNext())
                        reduce(group.next(), g.next());
                    else
                        g.next(group.next());
                }
            }
        });
    }
}
