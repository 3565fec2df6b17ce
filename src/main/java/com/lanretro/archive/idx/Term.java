/*
 * Holds one distinct value of a field together with the offset it was given, a count of how often
 * it was indexed, and a bit per event block in which it occurred. A term is built either from a
 * first event and then bumped with inc for each repeat, or decoded from an index buffer by type;
 * write emits the same layout the decoding constructor reads. Equality, ordering and hashing
 * compare strings ignoring case and numbers by long value, and accept a raw value as well as
 * another Term.
 */
package com.lanretro.archive.idx;

import com.lanretro.archive.EventID;
import com.lanretro.archive.FieldID;
import com.lanretro.archive.utils.BitArray;
import com.lanretro.archive.utils.BufferedIndexReader;
import com.lanretro.archive.utils.StringEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;

/**
 * This is the implementation of a term.
 */
public final class Term implements Comparable<Term> {
    /**
     * Only the argument string is cut to this many characters before string comparison, so a
     * 200-character argument is matched on its first 128.
     */
    private static final int MaxFieldLength = 128;
    private final Object data;
    private final int offset;
    private final BitArray blocks;
    private int count;

    /**
     * Constructor.
     *
     * @param data  the data 
     * @param event the event ID
     * @param pos   the field offset
     */
    Term(Object data, int event, int pos) {
        this.data = data;
        this.count = 1;
        this.offset = pos;
        this.blocks = new BitArray(EventID.MAX_BLOCKS);
        // The first occurrence sets the block bit for this event and count starts at 1.
        blocks.set(EventID.block(event));
    }

    /**
     * Constructor.
     *
     * @param buf  input buffer
     * @param type the data type
     */
    Term(BufferedIndexReader buf, int type) throws IOException {
        this.offset = buf.getInt();
        this.blocks = BitArray.read(buf);
        // The count is stored as 16 bits and read back unsigned, so the stored range is 0 to
        // 65535.
        this.count = buf.getShort() & 0xFFFF;

        // The value comes last, after offset, blocks and count, which is the order write produces.
        switch (type) {
            case FieldID.INTEGER:
                data = buf.getInt();
                break;
            case FieldID.STRING:
                data = buf.getString();
                break;
            case FieldID.BOOLEAN:
                data = buf.get() != 0;
                break;
            case FieldID.CHAR:
                data = (char) buf.getShort();
                break;
            case FieldID.DOUBLE:
                data = buf.getDouble();
                break;
            case FieldID.SHORT:
                data = buf.getShort();
                break;
            case FieldID.BYTE:
                data = buf.get();
                break;
            case FieldID.LONG:
                data = buf.getLong();
                break;
            case FieldID.TIME:
                data = new Date(buf.getLong());
                break;
            default:
                // An unknown type reads no value bytes and leaves the value null.
                data = null;
        }
    }


    /**
     * Write this term to buffer.
     *
     * @param buf the output buffer
     */
    final void write(ByteBuffer buf) {
        buf.putInt(offset);
        blocks.write(buf);
        buf.putShort((short) count);

        // Values are encoded by runtime type: Date as its millisecond long, Boolean as one byte 1
        // or 0, Character as 16 bits; a null value writes nothing.
        if (data instanceof String) StringEncoder.encode(buf, (String) data);
        else if (data instanceof Integer) buf.putInt((Integer) data);
        else if (data instanceof Long) buf.putLong((Long) data);
        else if (data instanceof Date) buf.putLong(((Date) data).getTime());
        else if (data instanceof Byte) buf.put((Byte) data);
        else if (data instanceof Short) buf.putShort((short) data);
        else if (data instanceof Character) buf.putShort((short) (char) data);
        else if (data instanceof Boolean) buf.put((byte) ((boolean) data ? 1 : 0));
        else if (data instanceof Double) buf.putDouble((Double) data);
    }

    /**
     * Each repeat raises the count and marks the event's block; a second event in an already
     * marked block changes only the count.
     */
    final void inc(int eventid) {
        this.count++;
        blocks.set(EventID.block(eventid));
    }

    /**
     * Works at block granularity: true means some indexed event in the same block as this ID
     * carried the term.
     */
    public final boolean contains(int eventid) {
        return blocks.get(EventID.block(eventid));
    }

    /**
     * Returns term dump as string.
     *
     * @return the term as string
     */
    public final String dump() {
        return blocks.toString() + '@' + offset + ':' + count + ' ' + data;
    }

    @Override
    public final String toString() {
        return data.toString();
    }

    public final Object text() {
        return data;
    }

    @Override
    public final boolean equals(Object obj) {
        // A non-Term argument is compared directly against this term's value.
        Object thatv = obj instanceof Term ? ((Term) obj).data : obj;
        Object thisv = this.data;
        if (thatv == null) return thisv == null;
        if (thisv == null) return false;
        if (thatv instanceof String && thisv instanceof String) {
            return ((String) thisv).equalsIgnoreCase(truncate((String) thatv));
        } else if (thatv instanceof Integer && thisv instanceof Integer) {
            return thisv.equals(thatv);
        } else if (thatv instanceof Number && thisv instanceof Number) {
            return ((Number) thisv).longValue() == ((Number) thatv).longValue();
        } else {
            return thisv.toString().equals(thatv.toString());
        }
    }

    @Override
    public final int compareTo(Term that) {
        return compareToObject(that.data);
    }

    public final int compareToObject(Object that) {
        Object thisv = this.data;
        // A null value sorts before any non-null value.
        if (that == null) return thisv == null ? 0 : 1;
        if (thisv == null) return -1;
        if (that instanceof String && thisv instanceof String) {
            return ((String) thisv).compareToIgnoreCase(truncate((String) that));
        } else if (that instanceof Integer && thisv instanceof Integer) {
            return ((Integer) thisv).compareTo((Integer) that);
        } else if (that instanceof Number && thisv instanceof Number) {
            final long thisnum = ((Number) thisv).longValue();
            final long thatnum = ((Number) that).longValue();
            return Long.compare(thisnum, thatnum);
        } else {
            // Mixed types fall back to comparing their string forms without case.
            return thisv.toString().compareToIgnoreCase(that.toString());
        }
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: strings ignoring case, numbers by longValue.
        if (data instanceof String) return truncate((String) data).toLowerCase().hashCode();
        if (data instanceof Number) return Long.hashCode(((Number) data).longValue());
        return Objects.hashCode(data);
    }

    public final BitArray getBlocks() {
        return blocks;
    }

    public final int count() {
        return count;
    }

    public final int getOffset() {
        return offset;
    }

    private static String truncate(String s) {
        return (s.length() > MaxFieldLength ? s.substring(0, MaxFieldLength) : s);
    }

    /**
     * Matches when the argument's text occurs anywhere in the value's text, ignoring case; only a
     * null value matches a null argument.
     */
    public boolean like(Object value) {
        if (value == null) return data == null;
        return data != null && data.toString().toLowerCase().contains(value.toString().toLowerCase());
    }

}
