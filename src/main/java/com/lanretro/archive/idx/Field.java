package com.lanretro.archive.idx;

import com.lanretro.archive.FieldID;
import com.lanretro.archive.utils.BufferedIndexReader;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * Metadata for each field in a name index, which includes the index keys of
 * each field.
 */
public final class Field {
	/**
	 * Initial capacity of the term map; it grows as terms are read.
	 */
	private static final int DEFAULT_INITIAL_CAPACITY = 1024;

	private final int uid;             // field ID
	private final int offset;          // field key file offset
	private final boolean indexed;
	private final boolean tokenized;

	private final HashMap<Object, Term> terms;
	
	/**
	 * Constructs a field with the field id and key file offset.
	 * An empty hash map is created to hold field values and term frequencies.
	 * 
	 * @param	uid			field id
	 * @param	offset		offset of the index file
	 */
	public Field(int uid, int offset) {
		this.uid = uid;
		this.offset = offset;
		// Both flags come from the field id once, and only toString uses them.
		indexed = FieldID.indexed(uid);
		tokenized = FieldID.tokenized(uid);
		terms = new HashMap<Object, Term> (DEFAULT_INITIAL_CAPACITY);
	}
	
	/**
	 * Read a term from the reader 
	 * 
	 * @param reader		a reader to the index file
	 * @throws IOException
	 */
	final void read(BufferedIndexReader reader) throws IOException {
		// Each term is decoded with the data type taken from the field id. Terms are keyed by
		// their text, so a later term with equal text replaces the earlier one.
		Term term = new Term(reader, FieldID.type(uid));
		terms.put(term.text(), term);
}

    /**
     * Get the number of terms with the field
     */
    public final int size() {
        return terms.size();
    }

	/**
	 * Return the field id
	 * 
	 * @return	field id
	 */
	public final int id() {
		return uid;
	}

	/**
	 * Return the byte offset of a field in the name index file
	 * 
	 * @return	the byte offset of a field
	 */
	public final int offset() {
		return offset;
	}
	
    public void reset() {
        terms.clear();
    }
	
	/**
	 * Return a collection of all terms in a field.
	 * Note: make defensive copy!
	 * 
	 * @return	a collection of all terms in a field.
	 */
	public final Collection<Term> getTerms() {
		// This is a live view of the map: reset empties it and later reads change it.
		return terms.values();
	}
	
	/**
	 * Return the field string: the kind of an indexed field and its offset,
	 * or an empty string for a field that is not indexed.
	 * 
	 * @return	field string
	 */
	public final String toString() {
		StringBuilder sb = new StringBuilder(32);
		if (indexed) {
			if (tokenized) {
				sb.append("text, ");
			} else {
				sb.append("keyword, ");
			}
			sb.append(offset);
		}
		return sb.toString();
	}
}
