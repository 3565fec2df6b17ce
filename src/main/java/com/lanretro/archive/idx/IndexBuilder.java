package com.lanretro.archive.idx;

import com.lanretro.archive.ArchiveEvent;
import com.lanretro.archive.FieldID;
import com.lanretro.archive.FieldTable;
import com.lanretro.archive.utils.TimeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * This is a file writer to build all index files that capture metadata
 * about a large collection of event messages that are archived by the
 * archive server. All index files are persistent after they are closed.
 * Create a event index builder to index new messages and store the index
 * metadata temporarily in an internal data structure. When appropriate,
 * write the data to files, reset and continue.
 */
public final class IndexBuilder {
    // index the keyword up to 128 chars
    private static final int maxFieldLength = 128;

	/* members that process temporarily index data */
	private final FieldTable table;
	private final ValueWriter vidx;
	private final NameWriter nidx;
	private final TimeWriter tidx;
	/**
	 * Splits on any whitespace character, '*' or ','. String.split keeps empty tokens between
	 * adjacent separators but drops trailing ones.
	 */
	private final Pattern tokenizer = Pattern.compile("[\\s*,]");

	/**
	 * Create an event index builder to work on an index in the basename.
	 * The time, name and value index files are created for the basename.
	 *  
	 * @param 		base	basename represents the base name of an index
	 * @param		time	events up to the timestamp are ready to write to the file
	 * @param		table	field table at the beginning state
	 * 
	 * @throws 		FileNotFoundException
	 */
	public IndexBuilder(String base, int time, FieldTable table) throws FileNotFoundException {
		this.table = table;
		tidx = new TimeWriter(base, time);
		nidx = new NameWriter(base);
		vidx = new ValueWriter(base);
	}
	
	/**
	 * Index an event {@code ArchiveEvent}.
	 * Each of its indexed field is indexed individually. Fields of numeric
	 * values are indexed by the field id, values. String values of tokenized
	 * fields (text) are split into tokens and each token is indexed by the
	 * field id and token; keyword strings are truncated to a fixed length.
	 * Indexed strings are case insensitive.
	 * 
	 * @param 		evt		an event to index
	 */
	public final void index(ArchiveEvent evt) {
		int id = evt.getUid();
		int len = evt.length();
		
		// Every event goes into the time index, even one with no indexed field.
		tidx.index(evt); // time index

		// index all indexed fields of an event
		for (int i = 0; i < len; i++) {
			// each indexed field is indexed by {tag, value}
			FieldID fid = evt.getFieldId(i);
			if (!fid.isIndexed()) continue; // skip non-indexed fields

			// index non-null field values
			Object o = evt.getValue(i);
			if (o != null) {
				// The field is registered for any non-null value, including an empty string or a
				// value of a type that adds no term below.
				IndexedField field = nidx.add(fid);
				
				if (o instanceof String) {
					// Lower-casing makes tokens and truncated keywords case-insensitive.
					String s = ((String)o).toLowerCase();
					int slen = s.length();
					// An empty string adds no term, though its field is already registered.
					if (slen > 0) {
						// Text is split into tokens. A keyword under 128 characters is one term,
						// and a longer one keeps only its first 128, so two 200-character values
						// with the same first 128 characters become one term.
						if (fid.isTokenized()) {
							// text, tokens are indexed with the same field 
							String[] tokens = tokenizer.split(s);
							for (String token : tokens) {
								field.add(token.trim(), id, evt.getOffset());
							}
						} else if (slen < maxFieldLength) {
							// keyword, the entire string is a term
							field.add(o, id, evt.getOffset());
						} else {
                            // truncate only the fields bigger than 128 chars
                            field.add(s.substring(0, maxFieldLength), id, evt.getOffset());
                        }
					}
				} else if (o instanceof Number) {
					field.add(o, id, evt.getOffset());
				} else if (o instanceof Date) {
					// A date is indexed by TimeUtils.seconds of its epoch milliseconds.
					field.add(TimeUtils.seconds(((Date)o).getTime()), id, evt.getOffset());
				}
			}
		}
	}
	
	/**
	 * Write all indexed events to files periodically. 
	 * The index builder continues to index new events after the events are written.
	 * 
	 * @param		timestamp	timestamp recorded with the name index entry
	 * @throws		IOException
	 */
	public final void write(int timestamp) throws IOException {
		write(timestamp, false);
	}

	/**
	 * Write all indexed events to files and prepare builder to close.
	 *  
	 * @param	timestamp	timestamp recorded with the name index entry
	 * @param	writeall	true if flush all messages into file
	 * @throws 	IOException
	 */
	private void write(int timestamp, boolean writeall) throws IOException {
		tidx.write(writeall); // flush everything only when writeall is set
		// Values go out before the name entry because the name entry lists only fields whose
		// offset is non-negative.
		Collection<IndexedField> fields = nidx.fields();
		for (IndexedField f : fields) {
			vidx.write(f); // value index
		}
		nidx.writeBuffer(table, fields, timestamp); // name index
		// Terms are cleared only after value and name data are buffered. The fields stay
		// registered, with their ids and offsets, for the next round.
		fields.forEach(IndexedField::reset);
		vidx.writeBuffer();
		tidx.writeBuffer();
	}

	/**
	 * Expire any old time index that is under maintained by {@code TimeWriter}.
	 * 
	 * @param 	timestamp	indicates a current time in seconds 
	 * @throws 	IOException
	 */
	public final void timeout(int timestamp) throws IOException {
		tidx.flush(timestamp);
	}

	/**
	 * Write all data to the file first and close the file.
	 * 
	 * @param 	timestamp	current time when the archive server is closed 
	 * @throws 	IOException
	 */
	public final void close(int timestamp) throws IOException {
		try {
			write(timestamp, true); // flush all remainder data from all files
		} finally {
			// Files are closed after the final write has pushed out every buffer, or has failed.
			vidx.close();
			nidx.close();
			tidx.close();
		}
	}
}
