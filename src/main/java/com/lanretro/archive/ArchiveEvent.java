package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

/**
 * An event in an archive.
 *
 */
public final class ArchiveEvent {
    private final FieldID[] fields;
    private final Object[] values;

    private final int time;
    private final int uid;
    private int len;
    private int offset;

    /**
     * Arrays are sized once to nfields. The timestamp is stored as the int returned by
     * TimeUtils.seconds.
     */
    ArchiveEvent(int uid, int nfields, long timestamp) {
        fields = new FieldID[nfields];
        values = new Object[nfields];
        time = TimeUtils.seconds(timestamp);
        this.uid = uid;
    }

    /**
     * Fills the next free slot. Fields keep the order they were added in; calling this more than
     * nfields times throws ArrayIndexOutOfBoundsException.
     */
    final void add(FieldID id, Object obj) {
        fields[len] = id;
        values[len] = obj;
        ++len;
    }

    /**
     * Get the number of fields in this event.
     * @return Number of fields
     */
    public final int length() {
        return len;
    }

    /**
     * Get the offset in the file of the block in which this event was written.
     * @return Event offset
     */
    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Get unix timestamp of the event.
     * @return Unix timestamp
     */
    public final int getTime() {
        return time;
    }

    /**
     * Get event unique id. The unique id is auto-generated and include
     * information for locating the event in the archive.
     * @return Event id
     */
    public final int getUid() {
        return uid;
    }

    /**
     * Get field id of a field.
     * @param index position of the field
     * @return FieldID object
     */
    public final FieldID getFieldId(int index) {
        // Index must be below length(). Slots from length() up to nfields stay null.
        return fields[index];
    }

    /**
     * Get value of a field.
     * @param index position of the field
     * @return Field value
     */
    public final Object getValue(int index) {
        return values[index];
    }
}
