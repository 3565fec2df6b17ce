package com.lanretro.archive.idx;

import java.util.Collection;
import java.util.HashMap;

/**
 * Collects the terms of one field while building. The id is the field code given by NameWriter.
 */
final class IndexedField {
    private int id;
    private int offset = -1; // -1 means no offset has been assigned to this field
    private final HashMap<Object, Term> terms;
    
    IndexedField(int id) {
        this.id = id;
        terms = new HashMap<>(8192);
    }
    
    /**
     * The first occurrence of a value records pos; later ones only call inc with the event id.
     * Keys are compared with equals, so numbers of different Number types are separate terms.
     */
    final void add(Object value, int id, int pos) {
        Term term = terms.get(value);
        if (null != term) {
            term.inc(id);
        } else {
            terms.put(value, new Term(value, id, pos));
        }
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
     * @return  field id
     */
    public final int id() {
        return id;
    }

    /**
     * Return the byte offset of a field in the name index file
     * 
     * @return  the byte offset of a field
     */
    public final int offset() {
        return offset;
    }
    
    public final void offset(int p) {
        offset = p;
    }
    
    /**
     * Clears the terms only; the id and the assigned offset are kept.
     */
    public void reset() {
        terms.clear();
    }
    
    /**
     * Return a collection of all terms in a field.
     * Note: make defensive copy!
     * 
     * @return  a collection of all terms in a field.
     */
    public final Collection<Term> getTerms() {
        // This is a live view; it empties on reset.
        return terms.values();
    }
    
    /**
     * Return the field string with the field id in hex and its offset.
     * 
     * @return  field string
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Keyword<").append(Integer.toHexString(id)).append('@').append(offset).append('>');
        return sb.toString();
    }
}
