/*
 * Counts events for one histogram slot of a fixed interval; inc adds to the count and toString
 * renders both values as a small JSON object.
 */
package com.lanretro.archive;

public final class Sample {
    private long events = 0L;
    private final int interval;
    
    Sample(int interval) {
    	this.interval = interval;
    }
    
    final void inc(int count) {
    	this.events += count;
    }
    
    final void inc(long count) {
    	this.events += count;
    }
    
    public final long events() {
    	return events;
    }
    
    public final int period() {
    	return interval;
    }
    
    @Override
    public String toString() {
    	return new StringBuilder("{\"interval\":").append(interval)
    			.append(",\"count\":").append(events)
    			.append('}').toString();
    }
}
