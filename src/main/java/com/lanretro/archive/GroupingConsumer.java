/*
 * Tallies how often each value, or combination of values, occurs across the events it is fed.
 * Samples are keyed by the text from FieldSample.makeKey and can be returned sorted and limited.
 */
package com.lanretro.archive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class GroupingConsumer implements Consumer<Event> {

    protected final HashMap<String, FieldSample> result = new HashMap<>(1024);

    public static GroupingConsumer create(List<String> fields) {
        return new GroupingConsumer() {

            @Override
            public final void accept(Event event) {
                final Map<String, Object> value = GroupSample.getValue(fields, event);
                if (value != null) {
                    final String text = FieldSample.makeKey(value);
                    // The sample keeps the first value seen for a key; later events whose values
                    // give the same key only increase its count.
                    final FieldSample sample = result.computeIfAbsent(text, k -> new GroupSample(value));
                    sample.inc(count(event));
                }
            }
        };
    }

    public static GroupingConsumer create(String field) {
        return new GroupingConsumer() {

            @Override
            public final void accept(Event event) {
                final Object value = event.get(field);
                if (value != null) {
                    final String text = FieldSample.makeKey(value);
                    final FieldSample sample = result.computeIfAbsent(text, k -> new FieldSample(value));
                    sample.inc(count(event));
                }
            }
        };
    }

    /**
     * The sign of limit picks the order. A positive limit returns the top n in descending order, a
     * negative limit returns the bottom n in ascending order (for example, -3 gives the three
     * smallest), and 0 returns everything, largest first.
     */
    public final FieldSample[] result(int limit) {
        if (limit > 0)
            return FieldSample.sort(result, FieldSample.DescComparator, limit);
        else if (limit < 0)
            return FieldSample.sort(result, FieldSample.AscComparator, -limit);
        else
            return FieldSample.sort(result, FieldSample.DescComparator, result.size());
    }

    /**
     * Each event adds a weight of 1.
     */
    public static int count(Event event) {
        return 1;
    }
}
