package com.lanretro.archive;

import java.util.Date;

/**
 * Helper class that encapsulates a field name.
 * 
 * the field code combines the flags, type and field id values using the following format:
 * <pre>
 * +----------+----------+-----------+
 * |2 bit flg |4 bit type|10 bit fld |
 * |----------+----------+-----------+
 * </pre>
 * the flags indicate whether the field is indexed and/or tokenized 
 * when indexed.
 */
public class FieldID {
	/** String */
	public static final int STRING = 0;

	/** byte */
	public static final int BYTE = 1;

	/** short */
	public static final int SHORT = 2;

	/** char */
	public static final int CHAR = 3;

	/** int */
	public static final int INTEGER = 4;

	/** boolean */
	public static final int BOOLEAN = 5;

	/** double */
	public static final int DOUBLE = 6;
	
	/** long */
	public static final int LONG = 8;

	/** time (long) */
	public static final int TIME = 9;

	/** array of bytes */
	public static final int BINARY = 10;

	/** all other types */
	static final int OBJECT = 15;

	static final int MAX_ID = 1024;
	static final int MAX_FIELD_NAME_LEN = 512;

	/**
	 * Code layout: bits 0 to 9 id, bits 10 to 13 type, bit 14 indexed, bit 15 tokenized.
	 */
	private static final int ID_BIT_SIZE = 10;	// 1024
	private static final int ID_BIT_MASK = MAX_ID - 1;
	private static final int TYPE_BIT_MASK = (1 << 4) - 1;
	private static final int INDEXED_MASK = 1 << 14;
	private static final int TOKENIZED_MASK = 1 << 15;

	private final int id;
	final String name;
	final int type;
	int code;

	FieldID(final String name, final int code) {
		this.name = limit(name);
		this.type = type(code);
		this.id = id(code);
		this.code = code;
	}

	FieldID(final String name, final int type, final int id, final boolean indexed) {
		this.name = limit(name);
		this.type = type;
		this.id = id;
		// Fields built here are never marked tokenized.
		this.code = code(type, id, indexed, false);
	}


	/**
	 * Changes code, and equals and hashCode both use code, so toggling a FieldID already held in a
	 * hash set or map breaks lookups.
	 */
	public void setIndexed(final boolean b) { this.code = b ? (this.code | INDEXED_MASK) : (this.code & ~INDEXED_MASK); }

	final String typeStr() {
		switch (type) {
		case STRING:   return "String";
		case BYTE:     return "Byte";
		case SHORT:    return "Short";
		case CHAR:     return "Char";
		case INTEGER:  return "Integer";
		case BOOLEAN:  return "Boolean";
		case DOUBLE:   return "Double";
		case LONG:     return "Long";
		case TIME:     return "Date";
		case BINARY:   return "byte[]";
		default:	return "Object";
		}
	}

	/**
	 * The type is written in hex: a BINARY field "raw" gives "raw@a".
	 */
	static final String makeKey(final String name, final int type) { 
		return name + '@' + Integer.toHexString(type); 
	}

	private final String key() { 
		return makeKey(name, type); 
	}

	/**
	 * Parts are combined with +, so they stay separate only while id < 1024 and type < 16.
	 * Example: INTEGER, id 7, indexed gives 16384 + 4096 + 7 = 20487.
	 */
	public static final int code(final int type, final int id, boolean indexed, boolean tokenized) {
		// mask in the type bits and the id
		return (tokenized ? FieldID.TOKENIZED_MASK : 0) + (indexed ? FieldID.INDEXED_MASK : 0) + (type << ID_BIT_SIZE) + id;
	}

	public final int code() {
		return code;
	}

	public static final int type(final int code) {
		// shift the type bits down and mask off the flags
		return (code >>> ID_BIT_SIZE) & TYPE_BIT_MASK;
	}

	public static final int id(final int code) {
		// mask off type bits
		return code & ID_BIT_MASK;
	}

	public static boolean indexed(int code) {
		return ((code & INDEXED_MASK) != 0);
	}

	public static boolean tokenized(int code) {
		return ((code & TOKENIZED_MASK) != 0);
	}

	public final int type() { 
		return type; 
	}

	public final int id() { 
		return id; 
	}

	public final String name() { 
		return name; 
	}

	@Override
	public final String toString() {
		return key();
	}

	@Override
	public final boolean equals(final Object ob)   {
		// Equality uses the code alone: two fields with the same code and different names are
		// equal.
		return (ob instanceof FieldID && code() == ((FieldID) ob).code());
	}

	@Override
	public final int hashCode() {
		return code;
	}

	/**
	 * null and any unlisted class map to OBJECT.
	 */
	public static final int type(Object o) {
		if(o instanceof String)  return STRING; 
		if(o instanceof Integer) return INTEGER;
		if(o instanceof Date)    return TIME;
		if(o instanceof Long)    return LONG;
		if(o instanceof byte[])  return BINARY;
		if(o instanceof Byte)	 return BYTE;
		if(o instanceof Short)	 return SHORT;
		if(o instanceof Character)	 return CHAR;
		if(o instanceof Boolean)	return BOOLEAN;
		if(o instanceof Double)	return DOUBLE;
		return OBJECT;
	}

	public final boolean isIndexed() {
		return indexed(this.code);
	}

	public final boolean isTokenized() {
		return tokenized(this.code);
	}

	/**
	 * Names of 512 characters or more are cut to exactly 512.
	 */
	private static String limit(final String name) {
		return name.length() < MAX_FIELD_NAME_LEN ? name : name.substring(0, MAX_FIELD_NAME_LEN);
	}
}
