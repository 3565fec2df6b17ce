/*
 * Holds one archived event: a timestamp, a numeric uid and a map of field names to values. It
 * converts the event to and from the archive's binary record. write encodes a map into a
 * ByteBuffer, using a FieldTable that gives each field name a typed 16-bit code, and returns an
 * ArchiveEvent for indexing. read decodes a record with the same kind of table, and uses the table
 * version to choose the JSON layout. Events compare newest first, and TooManyFields signals that
 * the table has no room for another field.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.Json;
import com.lanretro.archive.utils.JsonParser;
import com.lanretro.archive.utils.StringDecoder;
import com.lanretro.archive.utils.StringEncoder;
import com.lanretro.archive.utils.Strings;
import com.lanretro.archive.utils.TimeUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class Event implements Comparable<Event> {
    private static final Logger logger = LoggerFactory.getLogger(Event.class);

    /**
     * Shared empty event, with time 0 and uid 0.
     */
    public static final Event NULL = new Event(0L, 0, Collections.emptyMap());
   
    /**
     * Sentinel that readValue returns for an unknown type code. It is compared by identity, so no
     * decoded value can be mistaken for it.
     */
    private static final Object InvalidData = new Object() {
        public String toString() { return "invalid data"; }
    };
    
    final long time;

    private final int uid;
    private final Map<String, Object> map;
    /**
     * Source file of a decoded event. It is null for events built through the public constructor.
     */
    private final Path path;

    /**
     * Shares the other event's map and path instead of copying them.
     */
    Event(Event ev) {
        this.time = ev.time;
        this.uid = ev.uid;
        this.map = ev.map;
        this.path = ev.path;
    }

    public Event(long time, int uid, Map<String, Object> map) {
        this(time, uid, map, null);
    }

    private Event(long time, int uid, Map<String, Object> map, Path path) {
        this.time = time;
        this.uid = uid;
        this.map = map;
        this.path = path;
    }

    /**
     * Layout is uid (int), time (long), field count (int), then for each field a 16-bit code and
     * its value. The count must be 0 to 1023. Otherwise, and on underflow, the buffer is moved to
     * its limit and null is returned.
     */
    public static Event read(ByteBuffer buf, FieldTable table, Path path) {
        try {
            int uid = buf.getInt();
            long ts = buf.getLong();
            int len = buf.getInt();
            if (len >= 0 && len < FieldID.MAX_ID) {
                Map<String, Object> map = new HashMap<>(len);
                for (int i = 0; i < len; i++) {
                    // Field codes are read as unsigned 16-bit values.
                    int fid = buf.getShort() & 0xFFFF;
                    FieldID id = table.get(FieldID.id(fid));
                    if (id != null) {
                        map.put(id.name, readValue(id.type, buf, table.getVersion()));
                    }
                    else {
                        // For an unknown code, the value is still decoded using the type that
                        // FieldID.type gives for the code. It is stored under "_f#" followed by
                        // the code as four hex digits.
                        String text = String.format("%04x", fid);
                        if (logger.isDebugEnabled())
                            logger.debug("Missing or invalid field code: {}", text);

                        Object value = readValue(FieldID.type(fid), buf, table.getVersion());
                        // With an unreadable type, the remaining bytes cannot be walked. The rest
                        // of the buffer is skipped, and the event is returned with the fields read
                        // so far.
                        if (value == InvalidData) {
                            buf.position(buf.limit());
                            break;
                        }
                        else {
                            map.put("_f#" + text, value);
                        }
                    }
                }

                return new Event(ts, uid, map, path);
            }
            else {
                buf.position(buf.limit());
                logger.warn("Invalid data size: {}", len);
            }
        }
        catch (BufferUnderflowException | NegativeArraySizeException e) {
            // A truncated record or a negative binary length ends up here. The buffer is moved to
            // its limit, so no further record is read from it.
            logger.warn("Buffer underflow");
        }

        buf.position(buf.limit());
        return null;
    }

    @SuppressWarnings("unchecked")
    static
    ArchiveEvent write(long ts, int curUid, Map<String, Object> map, FieldTable fields, ByteBuffer output)
        throws TooManyFields {
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        int size = entries.size();
        ArchiveEvent event = new ArchiveEvent(curUid, size, ts);
        output.putInt(curUid);
        output.putLong(ts);
        // Remembers where the field count goes and skips four bytes for it. The count is filled in
        // after null values have been left out.
        int pos = output.position();
        output.position(pos+4);

        for (Map.Entry<String, Object> ent : entries) {
            String key = ent.getKey();
            Object value = ent.getValue();
            if (value != null) {
                FieldID id = fields.add(key, value);

                if (id != null) {
                    output.putShort((short)id.code());
                    switch (id.type) {
                        case FieldID.STRING:
                            // Strings are trimmed before encoding, so read returns the trimmed
                            // text.
                            StringEncoder.encode(output, ((String)value).trim());
                            break;
                        case FieldID.BOOLEAN:
                            output.put((byte)((Boolean)value ? 1 : 0));
                            break;
                        case FieldID.CHAR:
                            output.putChar((Character)value);
                            break;
                        case FieldID.BYTE:
                            output.put((Byte)value);
                            break;
                        case FieldID.SHORT:
                            output.putShort((Short)value);
                            break;
                        case FieldID.INTEGER:
                            output.putInt((Integer)value);
                            break;
                        case FieldID.DOUBLE:
                            output.putDouble((Double)value);
                            break;
                        case FieldID.LONG:
                            output.putLong((Long)value);
                            break;
                        case FieldID.TIME:
                            output.putLong(((Date)value).getTime());
                            break;
                        case FieldID.BINARY:
                            // Binary values carry an int length prefix, and so do JSON values.
                            // readValue reads JSON in that form only when the table version is
                            // above 0x00040002.
                            byte[] buf = (byte[])value;
                            output.putInt(buf.length);
                            output.put(buf);
                            break;
                        case FieldID.OBJECT:    // json
                            buf = Json.toBytes(value);
                            output.putInt(buf.length);
                            output.put(buf);
                            break;
                    }

                    event.add(id, value);
                }
                else {
                    logger.warn("Too many fields. Last field name: {}", key);
                    // fields.add returned null because no code is left for this new name, so the
                    // caller must start a new table.
                    throw new TooManyFields();
                }
            }
            else {
                // Null values are not written and lower the count: a map of three entries with one
                // null value records a count of 2.
                size--;
            }
        }

        // The absolute put writes the final count into the reserved slot without moving the buffer
        // position.
        output.putInt(pos, size);
        return event;
    }

    public final Map<String, Object> getMap() {
        return map;
    }

    public final boolean isEmpty() {
        return map.isEmpty();
    }

    public final long getTime() {
        return time;
    }

    public final int getTimeInSec() {
        return TimeUtils.seconds(time);
    }

    public final int id() {
        return uid;
    }

    public final String uuid() {
        return new EventGuid(0, uid, time).toString();
    }

    public final String logName(Path home) {
        return home.relativize(path).toString();
    }

    public final <T> T get(String name) {
        return (T)map.get(name);
    }

    public final <T> T get(String name, T def) {
        return (T)map.getOrDefault(name, def);
    }

    public final int compareTo(Event ev) {
        // The comparison is reversed. An event at time 2,000 compared with one at 1,000 gives
        // Long.compare(1000, 2000) = -1, so later events sort first.
        return Long.compare(ev.time, time);
    }

    Event ack() {
        return this;
    }

    static
    final class TooManyFields extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static
    Object readValue(int type, ByteBuffer buf, int version) {
        Object value;

        switch (type) {
            case FieldID.STRING:
                value = StringDecoder.decode(buf);
                break;
            case FieldID.BOOLEAN:
                value = buf.get() != 0;
                break;
            case FieldID.BYTE:
                value = buf.get();
                break;
            case FieldID.SHORT:
                value = buf.getShort();
                break;
            case FieldID.CHAR:
                value = buf.getChar();
                break;
            case FieldID.INTEGER:
                value = buf.getInt();
                break;
            case FieldID.DOUBLE:
                value = buf.getDouble();
                break;
            case FieldID.LONG:
                value = buf.getLong();
                break;
            case FieldID.TIME:
                value = new Date(buf.getLong());
                break;
            case FieldID.BINARY:
                byte[] arr = new byte[buf.getInt()];
                buf.get(arr);
                value = arr;
                break;
            case FieldID.OBJECT:    // json
                // Tables with a version above 0x00040002 store JSON as length-prefixed bytes;
                // older ones store it as an encoded string.
                if (version > 0x00040002) {
                    arr = new byte[buf.getInt()];
                    buf.get(arr);
                    value = JsonParser.parse(arr);
                } else {
                    value = JsonParser.parse(StringDecoder.decode(buf));
                }
                break;
            default:
                logger.warn("invalid field type: " + type);
                value = InvalidData;
                break;
        }
        
        return value;
    }

    public String toString() {
        // An event with no fields prints only its time.
        return isEmpty() ? TimeUtils.toString(time) : toString(0, map);
    }

    public static String toString(int indent, Map<String, Object> map) {
        return Strings.mapToString(indent, map);
    }
}
