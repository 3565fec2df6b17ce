/*
 * Counts every Event passed to accept; counter returns the running total, which starts from zero.
 */
package com.lanretro.archive;

import java.util.function.Consumer;

public final
class CountingConsumer implements Consumer<Event> {
    private long ctr = 0L;

    @Override
    public final void accept(Event ev) { ctr++; }

    public final long counter() {
        return ctr;
    }
}
