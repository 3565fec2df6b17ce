/*
 * Counts events per event ID and, within each ID, how many of those events contained each
 * flattened field name, then prints the tallies under a caption taken from an ID-to-name schema.
 * The constructor loads the schema once. Each update call finds or creates the Counters for the
 * event's ID, bumps its total, and bumps one Counter per flattened key. print walks the collected
 * maps afterwards. Every map is a HashMap, so output order follows hash order, not arrival order.
 */
package com.lanretro.archive.cli;

import com.lanretro.archive.utils.JsonParser;
import com.lanretro.archive.utils.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Field name stats.
 */
final class FieldNameStats {
    /**
     * Events whose map has no "event_id" key are grouped under ID 0.
     */
    private static final Integer UnknownID = 0;
    private final Counter events;
    private final Map<Integer, Counters> fields = new HashMap<>();
    private final Map<Integer, String> schema;


    FieldNameStats() {
        this.events = new Counter("Events");
        this.schema = loadSchema();
    }

    void update(final Map<String, Object> data) {
        // The cast expects the parsed ID to be an Integer; any other type throws
        // ClassCastException.
        final Integer id = (Integer) data.getOrDefault("event_id", UnknownID);

        final Counters counters = fields.computeIfAbsent(id, Counters::new);
        counters.inc();
        // A Set is passed, so each key counts at most once per event, and a field's count is the
        // number of events with this ID that contain it.
        counters.update(Maps.flatten(data).keySet());

        this.events.inc();
    }

    void print() {
        System.out.printf("Number of events: %,d%n%n", events.value());
        fields.forEach((id, counters) -> {
            final String cap = schema.get(id);
            if (cap != null) {
                System.out.println(cap);
            }
            System.out.printf("Event ID: %d %24s: %,12d%n", id, "total events", counters.value());
            counters.print();
            System.out.println();
        });
    }

    static class Counter {
        private final String name;
        /**
         * Cached once, which stays correct because name is final.
         */
        private final int hash;
        private long value;

        Counter(String name) {

            this.name = name;
            this.hash = Objects.hash(name);
        }

        void inc() {
            value += 1L;
        }

        long value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Counter counter = (Counter) o;

            // The cached hashes are compared first as a cheap rejection before the string
            // comparison.
            return hash == counter.hash && name.equals(counter.name);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class Counters extends Counter {
        private final Map<String, Counter> counters = new HashMap<>();

        /**
         * The ID's decimal string becomes the counter name, so equality and hashing depend only on
         * the ID, not on the field counts.
         */
        Counters(Integer id) {

            super(id.toString());
        }

        void update(Set<String> names) {
            names.forEach(name -> counters.computeIfAbsent(name, Counter::new).inc());
        }

        void print() {
            counters.forEach((name, counter) -> {
                System.out.printf("%42s: %,12d%n", name, counter.value());
            });
        }
    }

    /**
     * Looks in the working directory first, then in src/dist. If both reads fail, it reports the
     * searched directory and returns an empty map, so print just omits captions.
     */
    private static Map<Integer, String> loadSchema() {
        try {
            return transformSchema(readJsonFile(Paths.get("event_id.json")));
        } catch (IOException e) {
            try {
                return transformSchema(readJsonFile(Paths.get("src/dist/event_id.json")));
            } catch (IOException ex) {
                System.err.printf("Unable to load schema file event_id.json in %s%n", Paths.get(".").toAbsolutePath().normalize());
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Each top-level key must be a decimal ID and each value an object with a "name" entry; a
     * non-numeric key throws NumberFormatException, which loadSchema does not catch.
     */
    private static Map<Integer, String> transformSchema(Map<String, Object> schema) {
        final Map<Integer, String> data = new HashMap<>(schema.size());
        schema.forEach((name, value) -> {
            data.put(Integer.parseInt(name), (String) ((Map) value).get("name"));
        });
        return data;
    }

    private static <T> T readJsonFile(Path path) throws IOException {
        return JsonParser.to(Files.readAllBytes(path));
    }
}
