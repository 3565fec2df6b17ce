/*
 * Reads events from a JSON file one per call. A top-level object becomes one event, and a
 * top-level array is queued and handed out one element per call. Every event carries the file's
 * modification time and a uid counting up from 1. Any other parse result closes the parser and
 * ends the input: that call returns null and every later call throws EOFException.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.JsonStreamParser;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JsonEventInput extends EventInputImpl {

    private final JsonStreamParser parser;

    private final File file;

    /**
     * Read once at construction, so events keep this time even if the file changes later.
     */
    private final long time;

    private List<Map<String, Object>> queue = Collections.emptyList();

    private int pos, uid;

    private boolean eos;

    public JsonEventInput(File file) throws IOException {
        this(file, 0);
    }

    private JsonEventInput(File file, long pos) throws IOException {
        this.file = file;
        this.parser = createParser(file, pos);
        this.time = file.lastModified();
    }

    /**
     * The channel is moved before the parser wraps the stream, and the stream is released through
     * close.
     */
    private static JsonStreamParser createParser(File file, long pos) throws IOException {
        final FileInputStream fs = new FileInputStream(file);
        if (pos > 0)
            fs.getChannel().position(pos);

        return new JsonStreamParser(fs);
    }

    public final long position() {
        return parser.position();
    }

    @Override
    public Event read() throws IOException {
        if (eos)
            throw new EOFException(file.toString());

        // Queued array elements are handed out before any more input is parsed.
        if (pos < queue.size())
            return new Event(time, ++uid, queue.get(pos++));

        Object data = parser.parse();

        if (data instanceof Map) {
            return new Event(time, ++uid, (Map<String, Object>) data);
        } else if (data instanceof List) {
            queue = (List<Map<String, Object>>) data;
            pos = 0;
            // An empty array falls through to the end-of-input path, so reading stops there even
            // if more JSON follows it.
            if (pos < queue.size())
                return new Event(time, ++uid, queue.get(pos++));
        }

        close();
        eos = true;
        return null;
    }

    @Override
    public int available() {
        // Returns 1 until the end is reached rather than counting the events left.
        return eos ? 0 : 1;
    }

    @Override
    public void close() {
        parser.close();
    }

    public String toString() {
        return file.getName();
    }
}
