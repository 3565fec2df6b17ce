/*
 * Keeps the registry of event fields. Each distinct name and value-type pair gets a sequential id,
 * stored in an array whose size is capped by FieldID.MAX_ID and looked up through a map keyed by
 * FieldID.makeKey. write serializes only the entries added since the last write or read, using
 * mark to track them, and read appends a block in the same format, so a table can be built up
 * block by block. A set of indexed names decides whether add flags a new field as indexed; the set
 * is loaded from, or stored to, a small text file.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.BufferedIndexReader;
import com.lanretro.archive.utils.StringEncoder;
import com.lanretro.archive.utils.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class FieldTable {

    public static final String FIELDS_FILE_NAME = "indexed_event_fields.txt";

    /**
     * Slots 0 to count-1 are filled in id order; once all FieldID.MAX_ID slots are used, add stops
     * creating entries.
     */
    private final FieldID[] fields = new FieldID[FieldID.MAX_ID];

    /**
     * The key combines name and type, so the same name seen with two value types gets two separate
     * ids.
     */
    private final HashMap<String, FieldID> byname = new HashMap<>(1024);

    /**
     * count is the number of filled slots; mark is the count at the last write or read, so slots
     * mark to count-1 hold entries not yet serialized.
     */
    private int count, mark;

    /**
     * May hold the immutable empty set from loadIndexedFile; add only calls contains on it.
     */
    private Set<String> indexedFields;

    private int version;

    public FieldTable() {
        this(new HashSet<String>(1024));
    }

    public FieldTable(Set<String> indexed) {
        indexedFields = indexed;
    }

    public FieldTable(String filename) throws IOException {
        this(new File(filename));
    }

    public FieldTable(File file) throws IOException {
        this(loadIndexedFile(file));
    }

    public FieldTable(Path path) throws IOException {
        this(loadIndexedFile(path.toFile()));
    }

    /**
     * Consumes one block in write's format without building entries: a short count, then for each
     * entry a 2-byte code and a string.
     */
    public final static void skip(BufferedIndexReader rd) throws IOException {
        int size = rd.getShort();
        for (int i = 0; i < size; i++) {
            rd.advance(2);
            rd.skipString();
        }
    }

    /**
     * Returns a sorted list of the indexed fields.
     * 
     * @param fieldset field set
     * @return a sorted list of the indexed fields
     */
    private final static Collection<String> getIndexedFields(Set<String> fieldset) {
        return fieldset.stream().sorted().collect(Collectors.toList());
    }

    /**
     * The type id comes from the sample value, and the name is cut to MAX_FIELD_NAME_LEN before
     * the key is built. Returns the existing entry for the key, a new entry, or null when the key
     * is new and the table is full.
     */
    final FieldID add(String name, Object obj) {
        final int tid = FieldID.type(obj);

        if (name.length() > FieldID.MAX_FIELD_NAME_LEN)
            name = name.substring(0, FieldID.MAX_FIELD_NAME_LEN);

        final String key = FieldID.makeKey(name, tid);

        FieldID fid = byname.get(key);
        if (fid == null && count < fields.length) {
            fid = new FieldID(name, tid, count, indexedFields.contains(name));
            fields[count++] = fid;
            byname.put(key, fid);
        }

        return fid;
    }

    public final FieldID get(int id) {
        return fields[id];
    }

    /**
     * Matches on name alone by linear scan, so when a name exists under several types the lowest
     * id wins.
     */
    public final FieldID get(String name) {
        for (int i = 0; i < count; i++) {
            FieldID fid = fields[i];
            if (name.equals(fid.name))
                return fid;
        }
        return null;
    }

    public final void version(int ver) {
        version = ver;
    }

    /**
     * Emits a short count followed by a short code and an encoded name for each entry. Example:
     * count 5 and mark 3 writes ids 3 and 4 and sets mark to 5, so an immediate second call writes
     * a count of 0.
     */
    public final int write(ByteBuffer dst) {
        final int n = count - mark;
        dst.putShort((short) n);
        for (int i = mark; i < count; i++) {
            final FieldID fid = fields[i];
            dst.putShort((short) fid.code());
            StringEncoder.encode(dst, fid.name());
        }
        mark = count;
        return n;
    }

    /**
     * count is raised by n first; the new entries then fill the slots from mark up to the new
     * count, and mark catches up afterwards.
     */
    public final void read(BufferedIndexReader rd) throws IOException {
        final int n = rd.getShort();
        // Rejects a negative count, or one larger than the free slots, before any slot is touched.
        if (n < 0 || n > fields.length - count)
            throw new InvalidArchive("Invalid field count: " + n);
        count += n;
        for (int i = mark; i < count; i++) {
            int code = rd.getShort();
            String name = rd.getString();
            final FieldID fid = new FieldID(name, code);
            final String key = FieldID.makeKey(name, fid.type());
            fields[i] = fid;
            byname.put(key, fid);
        }
        mark = count;
    }

    /**
     * Prints a tab-separated table to standard output; with indexed true, only fields flagged as
     * indexed are listed.
     */
    public final void dump(boolean indexed) {
        System.out.println("ID\tType\tCode\tFlags\tName");
        if (indexed) {
            for (FieldID fid : fields) {
                if (fid == null || !fid.isIndexed())
                    continue;

                System.out.format("%d\t%s\t%04x\t%s\t%s\n", fid.id(), fid.typeStr(), fid.code(), flags(fid), fid.name());
            }
        } else {
            for (FieldID fid : fields) {
                if (fid == null)
                    continue;

                System.out.format("%d\t%s\t%04x\t%s\t%s\n", fid.id(), fid.typeStr(), fid.code(), flags(fid), fid.name());
            }
        }
    }

    /**
     * Returns two characters, 'I' for indexed and 'T' for tokenized, with a space when a flag is
     * off; for example "I " or " T".
     */
    private static String flags(FieldID fid) {
        char[] flags = new char[2];
        flags[0] = fid.isIndexed() ? 'I' : ' ';
        flags[1] = fid.isTokenized() ? 'T' : ' ';
        return new String(flags);
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append("\nID:Type:Code:Name\n");
        for (FieldID fid : fields) {
            if (fid == null)
                continue;

            sb.append(fid.id()).append(':').append(fid.typeStr()).append(':');
            sb.append(fid.code()).append(':').append(fid.name()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns an unmodifiable view of the indexed field set.
     * 
     * @return an unmodifiable view of the indexed field set
     */
    final Set<String> getIndexedFields() {
        return Collections.unmodifiableSet(indexedFields);
    }

    final Collection<String> indexedFieldList() {
        return getIndexedFields(indexedFields);
    }

    public final void storeIndexedFields(String filename) throws IOException {
        storeIndexedFields(new File(filename), indexedFieldList());
    }

    public final boolean loadIndexedFields(String filename) throws IOException {
        return loadIndexedFields(new File(filename));
    }

    final boolean loadIndexedFields(Path path) throws IOException {
        return loadIndexedFields(path.toFile());
    }

    /**
     * Replaces the whole set and returns true only when the file yielded names. Fields already
     * registered keep the flag they were given when created.
     */
    final boolean loadIndexedFields(File file) throws IOException {
        return !(indexedFields = loadIndexedFile(file)).isEmpty();
    }

    /**
     * A missing or zero-length file gives the immutable empty set. Lines are trimmed, blank lines
     * and lines starting with '#' are skipped, and the rest are split by Strings.split. The empty
     * set is also returned when no names survive.
     */
    private static Set<String> loadIndexedFile(File file) throws IOException {
        if (file.isFile() && file.length() > 0) {
            final Set<String> list = new HashSet<>(128);
            try (BufferedReader input = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = input.readLine()) != null) {
                    if (!((line = line.trim()).isEmpty() || line.charAt(0) == '#'))
                        list.addAll(Strings.split(line));
                }
                if (!list.isEmpty())
                    return list;
            }
        }
        return Collections.emptySet();
    }

    public final int getVersion() {
        return version;
    }

    /**
     * Writes two '#' header lines, which loadIndexedFile skips when reading back, then every name
     * on one comma-joined line. The substring drops the trailing comma; with no names, only an
     * empty line follows the headers.
     */
    static void storeIndexedFields(File file, Collection<String> fields) throws IOException {
        try (Writer out = new FileWriter(file)) {
            out.write("#" + " Acme Archive " + Version.version + '\n');
            out.write("#" + " Copyright (c) 2020 Acme. All Rights Reserved. The term \"Acme\" refers to Acme"
                + " Inc. and/or its subsidiaries." + '\n');
            if (!fields.isEmpty()) {
                final StringBuilder buf = new StringBuilder(1024);
                for (String field : fields)
                    buf.append(field).append(',');

                out.write(buf.substring(0, buf.length() - 1));
            }
            out.write("\n");
        }
    }

    static void storeIndexedFields(Path file, Collection<String> fields) throws IOException {
        storeIndexedFields(file.toFile(), fields);
    }

    /**
     * Unlike getIndexedFields, lists the registered fields flagged as indexed, in id order, so one
     * name can appear once for each type it was seen with.
     */
    final Collection<? extends String> indexedFields() {
        List<String> names = new ArrayList<>();
        for (FieldID fid : fields) {
            if (fid != null && fid.isIndexed())
                names.add(fid.name());
        }
        return names;
    }
}
