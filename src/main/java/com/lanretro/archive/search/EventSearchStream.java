/*
 * Turns the worker's push-style search into a pull-style EventInput. A daemon thread runs the
 * worker, whose events enter a queue of 256 through accept, and read takes them off. Once the
 * worker returns, Event.NULL is queued as the end marker, which read turns into null. The second
 * factory wraps accept with an extra filter expression, and close interrupts the search thread.
 */
package com.lanretro.archive.search;

import com.lanretro.archive.Event;
import com.lanretro.archive.EventInput;
import com.lanretro.archive.EventInputImpl;
import com.lanretro.archive.InvalidExpressionException;
import com.lanretro.archive.SymcArchiveFile;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Parser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSearchStream extends EventInputImpl implements Runnable, Consumer<Event> 
{
	private static final Logger logger = LoggerFactory.getLogger(EventSearchStream.class);

	/**
	 * The bound makes the search thread block in put while 256 events wait unread, so a slow
	 * reader limits memory.
	 */
	private final ArrayBlockingQueue<Event> queue; 
	
	private final BooleanExpSearchWorker worker;
	
	/**
	 * Set by create before the thread starts, so close can interrupt it at any time.
	 */
	Thread thread;
	
	public static EventInput create(Path archiveHome, 
		Iterator<SymcArchiveFile> files, TimeSpan span, String exp) 
		throws InvalidExpressionException
	{
		var ss = new EventSearchStream(archiveHome, files, span, exp);
		var t = new Thread(ss);
		t.setDaemon(true);
		ss.thread = t;
		t.start();
		return ss;
	}
	
	public static EventInput create(Path archiveHome, 
		Iterator<SymcArchiveFile> files, TimeSpan span, String exp, String filter) 
		throws InvalidExpressionException
	{
		var ss = new EventSearchStream(archiveHome, files, span, exp) {
			
			// The filter is parsed once, when the anonymous instance is constructed, and before
			// the thread starts.
			private final Node root = Parser.parse(filter);
			
			@Override
			public void accept(Event event)
			{
				// The end marker must bypass the filter, otherwise read would wait forever for it.
				if (event == Event.NULL || BooleanExpSearchWorker.evaluate(root, event))
					super.accept(event);
			}
		};
		var t = new Thread(ss);
		t.setDaemon(true);
		ss.thread = t;
		t.start();
		return ss;
	}
	
	private EventSearchStream(Path archiveHome, 
		Iterator<SymcArchiveFile> files, TimeSpan span, String exp)
		throws InvalidExpressionException
	{
		this.worker = new BooleanExpSearchWorker(archiveHome, files, span, exp);
		this.queue = new ArrayBlockingQueue<Event>(256);
	}

	@Override
	public void forEach(Consumer<Event> action) throws IOException
	{
		Objects.requireNonNull(action);
		// Takes the events that the search thread queues, then closes the stream.
		super.forEach(action);
	}
	
	@Override
	public Event read()
	{
		try {
			// take blocks until the worker queues something; receiving Event.NULL means the search
			// has ended.
			Event event = queue.take();
			return (event != Event.NULL) ? event : null;
		} 
		catch (InterruptedException e) {
			// The interrupt flag is restored and null is returned, the same as end of stream.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Override
	public void close()
	{
		logger.debug("Closing search stream");
		// Stops the search thread, which may be blocked on a full queue; its file channels close
		// and the search ends.
		thread.interrupt();
	}
	
	@Override
	public String toString()
	{
		return worker.toString();
	}

	@Override
	public int available()
	{
		// Always 0, whatever the queue currently holds.
		return 0;
	}

	@Override
	public void run()
	{
		worker.forEach(this);
		// Queued once worker.forEach returns, whether it ran through all files or stopped early.
		accept(Event.NULL);
	}

	@Override
	public void accept(Event event)
	{
		try {
			// While the queue is full this blocks the search thread. If it is interrupted, the
			// event is dropped and the interrupt status is restored, so later blocking operations
			// in the search thread see it.
			queue.put(event);
		} 
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
