package com.lanretro.archive.idx;

import com.lanretro.archive.FieldID;

import java.util.HashMap;
import java.util.Iterator;

/**
 * NameIndex is a collection of index entries read from a name index file.
 * Each entry maps a field id to the field with its indexed byte offset.
 */
public final class NameIndex implements Iterable<Field> {
	public static final String FILE_EXT = ".ndx";
	
	/**
	 * Bytes per record: a short field id plus an int offset.
	 */
	static final int ENTRY_SIZE = 6;
	
	private final HashMap<FieldID, Field> fields;
	
	/**
	 * Constructs an empty name index.
	 */
	NameIndex() {
		fields = new HashMap<> (1024);
	}

	/**
	 * Add a field to the index
	 * 
	 * @param	fieldid		id of field to add
	 * @param	field		field to add
	 */
	final void add(FieldID fieldid, Field field) {
		// A later field for the same id replaces the earlier one, so the last entry read wins.
		fields.put(fieldid, field);
	}
	
	/**
	 * Return the field in the collection for the field id.
	 * 
	 * @param	fid		id of field to find
	 * @return	the field if present; null otherwise
	 */
	public final Field field(FieldID fid) {
		return fields.get(fid);
	}
	
	public final void clear() {
	    fields.clear();
	}

	@Override
	public Iterator<Field> iterator() {
		// Iterates over the live values of the map.
		return fields.values().iterator();
	}
}
