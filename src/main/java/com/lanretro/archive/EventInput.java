package com.lanretro.archive;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Represents content of {@link Event Events} analogous to an open input stream.
 * 
 * <p>The content source is closed by calling {@link #close} when it is no longer needed.</p>
 * 
 * <p>The client may call {@link #read()} repeatedly to read
 * one event at a time; The <code>read</code>
 * method returns {@code null} to indicate that the end of the
 * content has been reached.</p>
 * 
 * <p>An invocation {@link #close()} releases any underlying resources;
 * the input stream is no longer usable after it is closed. 
 * 
 * <p>Storage for the event content is managed by this class 
 * so reusing an Event object will attemp to return the fields
 * of that object to their default value. 
 * <p>Note: the fields, however, are only reset as needed when reading the
 * content; Reseting at object reuse may be deferred indefinitely.</p>
 * 
 * 
 */
public interface EventInput extends AutoCloseable {

	/**
	 * Reads an event from the underlying stream, {@code null} signals
	 * the end of the stream.
	 * 
	 * @return an event or {@code null} to signal eof
	 * @throws IOException in case of an IO related exception;
	 */
	Event read() throws IOException;
	
	/**
	 * Reads up to <code>ev.length</code> events into the array.
	 * 
	 * @param ev the array to hold the events
	 * @return the number of events successfully read
	 * @throws IOException in case of an IO related exception
	 */
	int read(Event[] ev) throws IOException;
	
	
	/**
	 * Reads up to <code>len</code> events from the underling stream into
	 * an array of events starting at the given <code>offset</code>.
	 * 
	 * @param ev the array to hold the events
	 * @param off the starting offset in the array 
	 * @param len the number of events to read
	 * 
	 * @return the number of events successfully read
	 */
    int read(Event[] ev, int off, int len) throws IOException;
    
    /**
     * Performs the given action for each remaining element
     * and closes the stream when done, i.e., when no more elements 
     * exist in the stream or an exception or error is thrown.
     * <p>If the action throws an exception, it is relayed to the caller and 
     * the stream is closed.</p>
     * 
     * @param consumer the action to be performed for each element
     * @throws IOException the underlying input channel encountered an error
     */
    default void forEach(Consumer<Event> consumer) throws IOException {
     	// The check sits outside the try, so a null consumer throws without closing the stream.
     	Objects.requireNonNull(consumer);
    	try {
        	// Stops at the first null. The finally block closes the stream on normal end, on
        	// exception and on error. An IOException from close() replaces any exception thrown by
        	// the loop.
        	for (Event e = read(); e != null; e = read()) consumer.accept(e);
    	} finally { close(); }
	}
	
    /**
     * Same contract. An InterruptedException from the consumer reaches the caller only after the
     * stream is closed.
     */
    default void forEach(InterruptibleConsumer<Event> consumer) throws IOException, InterruptedException {
     	Objects.requireNonNull(consumer);
    	try {
        	for (Event e = read(); e != null; e = read()) consumer.accept(e);
    	} finally { close(); }
	}

	/**
	 * Returns an estimate of the number of events that can be read 
	 * from this input stream. If all the events have been read, 
	 * or if the underlying stream encounters and error, returns zero.
	 * 
	 * @return an estimate of the number of events that can be read
	 * without blocking or zero to indicate otherwise.
	 */
	int available();
	
	/**
	 * closes this stream and releases all associated resources.
	 */
	@Override
	void close() throws IOException;
}
