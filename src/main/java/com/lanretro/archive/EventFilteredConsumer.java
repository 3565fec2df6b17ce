/*
 * Passes events to a wrapped Consumer only when the filter expression, parsed once at
 * construction, evaluates true against the event's map. Null events are dropped, and a bad
 * expression makes the constructor throw InvalidExpressionException.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.Evaluator;
import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Parser;

import java.util.function.Consumer;

public
class EventFilteredConsumer implements Consumer<Event> {
    private final Node root;
    private final Consumer<Event> consumer;

    public EventFilteredConsumer(String filterExp, Consumer<Event> cons)
        throws InvalidExpressionException {
        this.root = Parser.parse(filterExp);
        this.consumer = cons;
    }

    public void accept(Event event) {
        if (event != null && Evaluator.evaluate(root, event.getMap())) {
            this.consumer.accept(event);
        }
    }
}
