package com.lanretro.archive;

/**
 * Helper class that explicitly manages the structure of
 * UIDs made unique to the Symantec Archive.
 * 
 * event-id 8 bits
 * block-id 7 bits
 * chunk-id 12 bits
 * 
 * ToDo: consider using as a base class for
 * io.symc.er.EventID
 */
public abstract class EventID
{
	private static final int MAX_EVENT_BITS = 8;
	private static final int MAX_BLOCK_BITS = 7;
	private static final int MAX_CHUNK_BITS = 12;
	
	/** max events per block */
	static final int MAX_EVENTS = 1 << MAX_EVENT_BITS;

	/** max blocks per chunk */
	public static final int MAX_BLOCKS = 1 << MAX_BLOCK_BITS;
	
	/** 
	 * max chunks per store based on GUID.
	 * To be modified when signle db grows 
	 */
	private static final int MAX_CHUNKS = 1 << MAX_CHUNK_BITS;
	
	/**
	 * Composes an event UID from its components.
	 * 
	 * @param chunkID
	 * @param blockID
	 * @param eventID
	 * @return The corresponding event UID.
	 */
	static final int makeUid(int chunkID, int blockID, int eventID)
	{
		// Asserts run only with -ea. Without it, an out-of-range part spills into the neighbouring
		// field.
		assert(chunkID >= 0 && chunkID < MAX_CHUNKS);
		assert(blockID >= 0 && blockID < MAX_BLOCKS);
		assert(eventID >= 0 && eventID < MAX_EVENTS);
		// 8 + 7 + 12 = 27 bits, so a valid uid is never negative. Example: chunk 2, block 3, event
		// 5 gives (2 << 15) | (3 << 8) | 5 = 66309.
		return (chunkID << (MAX_BLOCK_BITS + MAX_EVENT_BITS)) | (blockID << MAX_EVENT_BITS) | eventID;
	}
	
	/**
	 * Returns the chunk id
	 * @param uid
	 * @return chunk id
	 */
	public static final int chunk(int uid) {
		// Shifts past the 15 event and block bits, then keeps 12 bits (0 to 4095).
		return (uid >> (MAX_EVENT_BITS + MAX_BLOCK_BITS)) & (MAX_CHUNKS - 1);
	}

	/**
	 * Returns the block id
	 * @param uid
	 */
	public static final int block(int uid) {
		return (uid >> MAX_EVENT_BITS) & (MAX_BLOCKS - 1);
	}
	
	
	/**
	 * Extracts the event id portion of the given uid.
	 * 
	 * @param uid The uid from which to extract the event id.
	 * @return The extracted event id.
	 */
	public static final int event(int uid) {
		return uid & (MAX_EVENTS - 1);
	}

	/**
	 * Returns the block-id portion of a uid.
	 * 
	 * @param uid
	 * @return The extracted block uid.
	 */
	public static final int blockUid(int uid) {
		// Clears the 8 event bits, giving the uid of the block's first slot: 66309 becomes 66304.
		return uid & ~(MAX_EVENTS - 1);
	}

}
