package com.lanretro.archive.idx;

import com.lanretro.archive.FieldID;
import com.lanretro.archive.FieldTable;
import com.lanretro.archive.TimeSpan;
import com.lanretro.archive.Version;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

/**
 * Reader to the name index file. After a version header, the file holds a
 * sequence of entries, each consisting of the timestamp it was written, the
 * field table data and a list of name index records, each with a field id
 * and the byte offset of the field.
 */
public final class NameReader extends MappedIndexFileReader {
	private final FieldTable table; 

	private boolean eof;

	/**
	 * Constructs a NameReader with a file base name and a new field table.
	 *  
	 * @param	fileName	a file base name
	 */
	public NameReader(String fileName) throws IOException {
		this(fileName, new FieldTable());
	}

	/**
	 * Construct a name index reader that reads into the given field table.
	 * 
	 * @param 	fileName	a file base name of the index
	 * @param 	base		a field table to read into
	 * @throws 	IOException
	 */
	private NameReader(String fileName, FieldTable base) throws IOException {
		// Opens the base name plus .ndx. The first int must be a valid version, and that version
		// is stored in the field table.
		super(fileName + NameIndex.FILE_EXT);
		
		int v = getInt();
		if (Version.isValid(v)) {
			base.version(v);
			table = base;
		} else {
			throw new IOException(fileName + " has invalid version: " + v);
		}
	}
	
	 /**
     * Get the field table of this reader.
     *
     * @return a field table
     */
	public final FieldTable fieldTable() {
		return table;
	}

    public static final FieldTable getFieldTable(String base) throws IOException {
        try (NameReader reader = new NameReader(base)) {
            return reader.readFieldTable();
        }
    }
	
	/**
     * Find a field id from the name index file that is represented by a reader.
     * This method works from the current position of the index file to find the field id
     * of the field in the timespan and after a successful find, the index
     * reader is ready to read the field.
     * 
     * @param target    a timespace to find the index entry
     * @param name       a field name to find the field id on
     * 
     * @return  the field id if found, or null otherwise
     * @throws IOException
     */
	public final FieldID findFieldId(TimeSpan target, String name) throws IOException {
		// Once eof is set, every search returns without reading.
		if (eof) return null;
		int start = target.start();
		while (hasRemaining()) {
			int time = getInt();
			// The first entry at or after the span end ends the search.
			if (time >= target.end()) break; // to end, not found
			
			/* read a field table that contains mapping for each field
			 * individual field. We are not interested in the field table
			 * except its mapping for field ids.
			 */
			table.read(this);
			// On a match the reader is just past the field table, at the entry's record count,
			// which is where readField starts.
			if (time >= start) {
				FieldID fid = table.get(name);
				if (null != fid) return fid;
			}
			// Records are skipped as count times ENTRY_SIZE bytes.
			advance(getShort() * NameIndex.ENTRY_SIZE); // skip to the next
		}
		eof = true;
		return null;
	}

	/**
	 * Read the index record of a field from the current position of the reader.
	 * The search continues from where the previous search ended.
	 *  
	 * @param	span	the timespan to locate field indexing data
	 * @param	fid		field to read index that might have a concrete field id but
	 * 					it's not confirmed.
	 * @return	the field with its key file offset, or null if not found
	 * @throws 	IOException
	 */
	public final Field readField(TimeSpan span, FieldID fid) throws IOException {
		if (eof) return null;
		
		while (hasRemaining()) {
			int size = getShort(); // the number of records in this entry
			for (int i = 0; i < size; i++) {
				int code = getShort();
				int offset = getInt();
				if (code == fid.code()) {
					Field field = new Field(code, offset);
					// Skip the records after the match: with 5 records and a match at index 1,
					// three records (18 bytes) are left.
					if (++i < size) {
						advance((size - i) * NameIndex.ENTRY_SIZE);
					}
					// done read the field index
					if (hasRemaining()) {
						// Looks at the next entry's time. Inside the span, its field table is
						// skipped so the next call starts at its record count; otherwise eof is
						// set.
						int time = getInt();
						eof = (time >= span.end());
						if (!eof) FieldTable.skip(this);
					}
					return field;
				}
			}

			// not found
			if (hasRemaining()) {
				int time = getInt();
				if (time >= span.end()) {
					break;
					/* not found */
				}
				// The table is skipped, not read, so the shared field table is not updated here.
				FieldTable.skip(this);
			}
		}
		eof = true;
		return null;
	}
	
	/*
	 * Read the name index entry for the timespan and put a Field instance into
	 * the map for each requested field name that is indexed.
	 */
	public final boolean readNameIndex(TimeSpan span, Map<String, Field> fields) throws IOException {
		if (eof) return false;
		
		int start =  span.start();
		int readPos = -1; // first index entry before timestamp
		while (hasRemaining()) {
			int time = getInt();
			// A non-positive time is treated as the end of the entries.
			if (time <= 0) break; // not found, terminator
			
			// An entry's time is the start of the chunk it indexes, so the latest entry before the
			// span start holds the span's first events. Its records are read first, and a later
			// entry's field table is left for the next call.
			if ((time <= start) || (readPos <= 0)) table.read(this); // read in this entry field table

			if (time < start) {
				// Remembers where the record list of the latest entry before the span start
				// begins.
				readPos = position(); // read position before hitting a new timestamp
				advance(getShort() * NameIndex.ENTRY_SIZE); // skip to the next
			}
			// The last entry may hold events of the span as well.
			if ((time >= start) || !hasRemaining()) {
				// Goes back to the records of the latest entry before the span start, unless this
				// entry starts at the span start.
				if ((time != start) && (readPos > 0)) {
					position(readPos);
				}
				int size = getShort(); // at least one field

				for (int i = 0; i < size; i++) {
					int fid = getShort();
					int offset = getInt();
					FieldID fieldid = table.get(FieldID.id(fid));
					if (fieldid.isIndexed()) {
						String name = fieldid.name();
						// Only names the caller has already put in the map as keys are filled in.
						if (!fields.containsKey(name)) continue; // skip unrequested fields

						fields.put(name, new Field(fid, offset));
					}
				}

				// at this point, if time was >= end, this name index is complete
				eof = (time >= span.end());
				return true;
			}
		}
		return false;
	}

	/**
     * Read the field table from all entries of the name index.
     * 
     * @return a field table
     */
	private final FieldTable readFieldTable() throws IOException {
		// Reads each entry's field table in order and skips its time and records.
		while (hasRemaining()) {
			getInt();
			table.read(this); // read in this entry field table
			advance(getShort() * NameIndex.ENTRY_SIZE); // skip to the next
		}
		
		return table;
	}

	/**
	 * Read a name index with the name of the file. Construct a field table
	 * for all table entries in time order. 
	 * 
	 * @param 	fileName	a file base name of the index
	 * @param 	version		a field table to read into
	 * @throws 	IOException
	 */
	public static final NameIndex getNameIndex(String fileName, FieldTable version)	throws IOException {
		try (NameReader reader = new NameReader(fileName, version)) {
			// Later entries for the same field id replace earlier ones in the returned index.
			return reader.readNameIndex(new NameIndex());
		}
	}

	/**
	 * Print the version of a name index and dump its field table.
	 * 
	 * @param 	fileName	a file base name of the index
	 * @param 	ps			a stream to print the version to
	 * @throws 	IOException
	 */
	public static final void dump(String fileName, PrintStream ps) throws IOException {
	    try (NameReader reader = new NameReader(fileName)) {
	        FieldTable table = reader.readFieldTable();
	        ps.format("Version: %x\n", table.getVersion());
	        table.dump(false);
	    }
    }

    /**
	 * Read all index entries in an index file and build them
	 * into a name index.  
	 * 
	 * @param 	mem		a memory index that holds everything from the index
	 * @return	a name index loaded with all index entries
	 * @throws 	IOException
	 */
	private final NameIndex readNameIndex(NameIndex mem) throws IOException {
		while (hasRemaining()) {
			getInt();
			table.read(this); // read in this entry field table

			int size = getShort();
			for (int i = 0; i < size; i++) {
				int fid = getShort();
				int offset = getInt();
				mem.add(table.get(FieldID.id(fid)), new Field(fid, offset));
			}
		}
		return mem;
	}
}
