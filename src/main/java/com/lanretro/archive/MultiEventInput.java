/*
 * Merges several EventInput streams into one ordered stream through a daemon thread started in the
 * constructor. The thread keeps the head event of each live input. It puts the smallest head, by
 * the comparator, into a bounded queue and refills from that input, while read() takes from the
 * queue on the caller's thread. Inputs that end or fail are closed and swapped out of the live
 * range; close() interrupts the thread, which then closes the rest.
 */
package com.lanretro.archive;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class MultiEventInput extends EventInputImpl implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(MultiEventInput.class);
	private static final String IO_ERR_MSG = "Unable to read from stream: {}";
	private static final int QUEUE_SIZE = 100;

    private volatile boolean done = false;
	private final BlockingQueue<Event> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
	private final Comparator<Event> comparator;
    private final EventInput[] inputs;
    private final Thread thread;

    MultiEventInput(EventInput[] list) {
        // Default order is ascending event time.
        this(list, Comparator.comparingLong(e -> e.time));
    }

    MultiEventInput(EventInput[] list, Comparator<Event> comp) {
        comparator = comp;
        inputs = list;
        if (logger.isInfoEnabled()) {
        	logger.info("Number of input streams: {}", list.length);
        }
    	// The thread starts last, so comparator and inputs are already assigned when run() reads
    	// them.
    	thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    @SuppressWarnings("resource")
	public void run() {
    	Event [] events = new Event[inputs.length];
    	
		logger.info("Started multi-archive stream");
		// events[0..length) and inputs[0..length) stay aligned: slot i holds the head event of
		// input i.
		int length = initCache(events);
		
    	while (!thread.isInterrupted() && length > 0) {
    		int index = 0;
    		try {
    			Event event = events[index];
    			
    			// Linear scan for the minimum; ties keep the lower index, e.g. heads at times 5,
    			// 3, 3 pick index 1.
    			for (int i = 1; i < length; i++) {
    				Event et = events[i];
    				if (comparator.compare(event, et) > 0) {
    		    		event = et;
    		    		index = i;
    				}
    			}
    			
    			if (event != null) {
    				// put blocks while QUEUE_SIZE events are waiting, so the thread stays at most
    				// 100 events ahead of the reader.
    				queue.put(event);
    				Event et = next(inputs[index]);
    				if (et != null) {
    					events[index] = et;
    				} else {
    		    		// closeInput moves the last live input into this slot, so its head event
    		    		// is moved too and the arrays stay aligned.
    		    		length = closeInput(index, length);
    		    		events[index] = events[length];
    		    	}
    			} else {
    				break;
    			}
			} catch (ClosedChannelException | InterruptedException e) {
				// Interrupted, exit
				logger.info("Multi-archive stream has been close.");
				break;
			} catch (Exception e) {
				logger.warn(IO_ERR_MSG, inputs[index], e);
				length = closeInput(index, length);
				events[index] = events[length];
			}
    	}
    	
		// Closes every input still live, also after an interrupt.
		for (; length > 0; length = closeInput(0, length));
		
    	done = true;
		// Event.NULL is a sentinel that wakes a reader blocked in take() when nothing else is
		// queued.
		if (queue.isEmpty()) {
			queue.offer(Event.NULL);
		}
    	logger.info("Ended multi-archive stream");
    }

    @Override
    public Event read() {
    	// A finished, drained stream returns null without blocking on take().
    	if (done && queue.isEmpty()) {
    		return null;
    	}

    	try {
    		Event e = queue.take();
    		// Each real event is passed through ack() before it is returned; the sentinel becomes
    		// null.
    		return e != Event.NULL ? e.ack() : null;
    	} catch (InterruptedException e) {
			// Restores the interrupt flag that take() cleared.
			Thread.currentThread().interrupt();
    		return null;
    	}
    }

    @Override
    public final void close() {
        if (logger.isInfoEnabled()) {
        	logger.info("Closing event streams: {}", inputs.length);
        }
        
        if (thread != null) {
        	thread.interrupt();
        }
    }

    /**
     * Reads the first event of each input. An empty or failing input is closed and replaced by the
     * last one, and i is not advanced, so the moved-in input is read next. E.g. with three inputs
     * and input 0 empty, input 2 moves to slot 0 and length becomes 2.
     */
    private final int initCache(Event [] events) {
        int length = events.length;
        int i = 0;
        while (i < length) {
            try {
                Event e = next(inputs[i]);
                if (e != null) {
                    events[i++] = e;
                } else {
                    length = closeInput(i, length);
                }
            } catch (Exception e) {
                logger.warn(IO_ERR_MSG, i, e);
                length = closeInput(i, length);
            }
        }

        if (logger.isInfoEnabled()) {
        	logger.info("Initialized {} streams out of {}", length, events.length);
        }
        
        return length;
    }

    private static Event next(EventInput input) throws IOException {
        return input == null ? null : input.read(); 
    }

    private final int closeInput(int pos, int len) {
        if (logger.isInfoEnabled()) {
        	logger.info("Closing stream-#{}: {}", pos, inputs[pos]);
        }
        try {
            EventInput in = inputs[pos];
            if (in != null) {
            	in.close();
            }
        } catch (IOException e) {
        	logger.warn("Close {} failure", pos, e);
        }
        
        // Swap-remove: the last live input fills pos and its old slot is nulled, keeping live
        // inputs packed in [0, len).
        if (--len >= 0) {
        	inputs[pos] = inputs[len];
        	inputs[len] = null;
        }
        
        return len;
    }

	@Override
	public int available() {
		return queue.size();
	}
}
