package com.lanretro.archive;

import com.lanretro.archive.utils.Evaluator;
import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Parser;
import com.lanretro.archive.utils.Strings;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Predicate that evaluates a parsed expression against an event's fields.
 */
public
class EventFilter implements Predicate<Event> {
    private final Node root;

    public EventFilter(Node root) {
        this.root = Objects.requireNonNull(root);
    }

    private static
    String check(String exp) {
        if (Strings.isEmpty(exp))
            throw new IllegalArgumentException("Filter exp must not be null");
        return exp;
    }

    public EventFilter(String filterExp) throws InvalidExpressionException {
        this(Parser.parse(check(filterExp)));
    }

    public boolean test(Event ev) {
        return Evaluator.evaluate(root, eventToMap(ev));
    }

    /**
     * Convert the event to a Map that can be used in {@link Evaluator}.
     *
     * @param ev The given event
     * @return A map based on the given event.
     */
    protected
    Map<String, Object> eventToMap(Event ev) {
        return ev.getMap();
    }
}
