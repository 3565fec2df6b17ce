/*
 * Group is an immutable result node holding a value, its own count and optional child groups.
 * Groups is the mutable counterpart: counters kept in nested maps keyed by value, which sort turns
 * into arrays of Group level by level. Each level is ordered by the same comparator and cut to the
 * same limit.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.Strings;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Group {

    protected final Object value;

    protected final long count;

    private final Group[] groups;

    public Group(Object value, long count, Group[] groups) {
        this.value = value;
        this.count = count;
        this.groups = groups;
    }

    public Group(Object value, long count) {
        this(value, count, null);
    }

    public long count() {
        return count;
    }

    public Object value() {
        return value;
    }

    /**
     * Adds the node's own count to the totals of all its descendants. Example: a count of 2 with
     * children totalling 3 and 4 gives 9.
     */
    public long total() {
        long n = count;
        if (groups != null)
            for (Group group : groups)
                n += group.total();

        return n;
    }

    /**
     * Builds JSON-style text and leaves out the "groups" key when there are no children.
     */
    public String toString() {
        if (groups != null)
            return "{\"value\":" + Strings.toString(value) + ",\"count\":" + count + ",\"groups\":"
                + Strings.toString(groups) + '}';
        else
            return "{\"value\":" + Strings.toString(value) + ",\"count\":" + count + '}';
    }

    public String groupsToString() {
        return groups != null ? Strings.toString(groups) : "[]";
    }

    public static final class Groups {
        private final Object value;

        private long count;

        private Map<Object, Groups> next;

        public Groups(Object value, long count) {
            this.value = value;
            this.count = count;
        }

        public final void inc(long count) {
            this.count += count;
        }

        public final void inc() {
            count += 1;
        }

        public final long count() {
            return count;
        }

        public final boolean hasNext() {
            return next != null;
        }

        public final void next(Map<Object, Groups> next) {
            this.next = next;
        }

        /**
         * Creates the child map on first use, with room for 32 entries, so callers can descend
         * without checking hasNext first.
         */
        public final Map<Object, Groups> next() {
            Map<Object, Groups> map;
            if (next == null)
                next = map = new HashMap<>(32);
            else
                map = next;

            return map;
        }

        /**
         * Long.compare is used instead of subtraction, so large counts cannot overflow the result.
         * This comparator puts the largest counts first.
         */
        public final static Comparator<Groups> DescComparator = (o1, o2) -> Long.compare(o2.count, o1.count);

        public final static Comparator<Groups> AscComparator = (o1, o2) -> Long.compare(o1.count, o2.count);

        /**
         * A positive limit truncates every level, while 0 or a negative limit keeps all entries.
         * Example: children counted 5, 9 and 1, sorted descending with limit 2, give [9, 5].
         */
        public final static Group[] sort(Collection<Groups> groups, Comparator<Groups> comparator, int limit) {
            return toArray(limit(sort(groups, comparator), limit), comparator, limit);
        }

        /**
         * Maps null to the string "null" so it can serve as a map key; a real "null" string then
         * shares the same slot.
         */
        public static Object makeKey(Object value) {
            return value != null ? value : "null";
        }

        /**
         * Returns null for a leaf, which leaves the resulting Group's groups field null.
         */
        private final static Group[] sort(Map<Object, Groups> groups, Comparator<Groups> comparator, int limit) {
            if (groups != null)
                return toArray(limit(sort(groups.values(), comparator), limit), comparator, limit);
            else
                return null;
        }

        private final static Group[] toArray(Stream<Groups> s, Comparator<Groups> comparator, int limit) {
            return s
                .map(group -> new Group(group.value, group.count, sort(group.next, comparator, limit)))
                .toArray(Group[]::new);
        }

        private final static Stream<Groups> sort(Collection<Groups> groups, Comparator<Groups> comparator) {
            return groups.stream().sorted(comparator);
        }

        private final static Stream<Groups> limit(Stream<Groups> stream, int limit) {
            return limit > 0 ? stream.limit(limit) : stream;
        }
    }
}
