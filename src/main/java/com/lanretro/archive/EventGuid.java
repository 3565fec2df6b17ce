package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

import java.util.UUID;

/**
 * Helper class to centrialize the bit manipulation necessary for guid creation and
 * examination.
 * Specs for UUID Time-based Version-1<br/>
 * http://www.ietf.org/rfc/rfc4122.txt<br/>
 * 
 * UUID uses "Gregorian calendar" as the starting reference point, which
 * has a start time of [15 October 1582] (12:00:00). Whereas Java uses the
 * Unix epoch: Jan. 1, 1970.
 */
public final class EventGuid
{	
	/**
	 * Added in create and subtracted in getTime, so the two stay inverses down to the millisecond.
	 */
	private static final long NUM_100NS_INTERVALS_SINCE_UUID_EPOCH = 0x01b21dd213814000L;
	private final UUID uuid;
	
	public EventGuid(String data) {
		this.uuid = UUID.fromString(data);
	}

	EventGuid(int archive, int uid, long time) {
		this.uuid = create(archive, uid, time);
	}

	/**
	 * Creates a UUID from input values.  We require input values
	 * so that we can manipulate all values in local variables
	 * and create this object in one fell swoop.
	 * 
	 * @param archive the archive (store) id
	 * @param uid the event uid
	 * @param time the event time in ms
	 */
	public static UUID create(int archive, int uid, long time) {
	    // a Java time value is in ms, but uuids are defined as
	    // 100ns from the uuid epoch
	    long t = time * 10000 + NUM_100NS_INTERVALS_SINCE_UUID_EPOCH;
		// 0x1000 puts version 1 in bits 12 to 15 of the high long. UUID.timestamp() in getTime
		// only accepts version 1.
		long e0 = 0x1000;

	    // most sig long of the UUID has format:
	    // 32b timeLow | 16b timeMid | 4b ver(1) | 12b timHi
	    // least sig long of the UUID has format:
	    // 2b var | 30b store id | 32b event uid
	    e0 |= (t & 0xffffffffL) << 32;	// grab lower 32b, shift up 32
	    e0 |= (t & 0xffff00000000L) >> 16;	// grab mid 16b, shift down 16
	    e0 |= (t & 0xfff000000000000L) >> 48;	// grab hi 12b, shift
		long e1 = 0xc0000000L << 32;	// 2 most sig bits of a UUID are 11
	    // The archive id must fit in 30 bits to round-trip; higher bits land on the variant bits,
	    // which getStoreID masks off.
	    e1 |= (long) archive << 32;	// top 32b of least sig long is store
	    // The uid must not be negative: a negative int sign-extends and sets every bit of the
	    // upper half, overwriting store id and variant.
	    e1 |= (long) uid;		        // bottom 32 bits of least sig long is uid
	    return new UUID(e0, e1);
	}

	public static long getTime(UUID uuid) {
        // Throws UnsupportedOperationException for a guid parsed from text that is not version 1.
        long time = uuid.timestamp();
        time -= NUM_100NS_INTERVALS_SINCE_UUID_EPOCH; // time since Unix epoch
        // Integer division, so time before the epoch offset rounds toward zero and any remainder
        // below 1 ms is dropped.
        time /= (1000 * 10);                          // convert from 100ns to ms
		return time;
	}

	private static int getEventID(UUID uuid) {
		return (int) uuid.getLeastSignificantBits();
	}
	

	private static int getStoreID(UUID uuid) {
		// The mask drops the two variant bits and leaves the 30-bit store id.
		return (int) (uuid.getLeastSignificantBits() >>> 32) & 0x3fffffff;
	}

	public final int getArchiveId() {
		return getStoreID(uuid);
	}

	public final long getTime() {
		return getTime(uuid);
	}

	public final int getTimeInSec() {
		return TimeUtils.seconds(getTime(uuid));
	}

	public final int getEventId() {
		return getEventID(uuid);
	}
	
	@Override
	public final boolean equals(Object o) {
		return o instanceof EventGuid && this.uuid.equals(((EventGuid) o).uuid); 
	}

	@Override
	public final String toString() {
		return uuid.toString();
	}
	
	public int hashCode() {
		return uuid.hashCode();
	}
}
