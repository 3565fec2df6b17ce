/*
 * Builds the array read methods on the single-event read(), so subclasses supply only read(),
 * available() and close().
 */
package com.lanretro.archive;

import java.io.IOException;

public abstract class EventInputImpl implements EventInput {

	@Override
	public final int read(Event[] ev) throws IOException {
		return read(ev, 0, ev.length);
	}

	@Override
	public final int read(Event[] ev, int off, int len) throws IOException {
        if (off < 0 || off > ev.length || len < 0 || (off + len) > ev.length || (off + len) < 0) throw new IndexOutOfBoundsException();
        for(int i=0; i < len; ++i) {
        	Event e = read();
        	// A null from read() ends filling early; i is then the number of events stored.
        	if(e != null) ev[off + i] = e; else return(i);
        }
        return len;
	}

}
