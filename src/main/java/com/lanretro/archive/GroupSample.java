/*
 * Builds the combined value for grouping by several fields: an insertion-ordered map from each
 * requested name to the event's value. Null is returned only when the list of names is empty.
 */
package com.lanretro.archive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GroupSample extends FieldSample {

    GroupSample(Map<String, Object> value) {
        super(value);
    }

    static Map<String, Object> getValue(List<String> fields, Event event) {
        final Map<String, Object> g = new LinkedHashMap<>();
        for (String name : fields) {
            g.put(name, event.get(name));
        }

        return g.isEmpty() ? null : g;
    }
}
