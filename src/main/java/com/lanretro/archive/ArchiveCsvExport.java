package com.lanretro.archive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export archive events as CSV file
 */
public class ArchiveCsvExport implements Runnable {
    public static final String CvsFileExt = ".csv";
    private static final Logger logger = LoggerFactory.getLogger(ArchiveCsvExport.class);
    private static final String StringQuote = "\"";
    
    /**
     * eventToString and fieldNamesToString share this buffer, so one instance must not export from
     * several threads at once.
     */
    private final StringBuilder buf = new StringBuilder(16*Archive.KB);

    private final EventInput in;
    private final String[] fields;
    /**
     * SimpleDateFormat is not thread-safe, so each export owns its own instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private String fieldSeparator = ",";
    private String eventSeparator = "\n";
    private boolean printHeader;
    private boolean printFooter;
    private boolean quoteString;

    public ArchiveCsvExport(EventInput in, String ... fields) {
        this.in = in;
        this.fields = fields;
    }
    
    public ArchiveCsvExport(EventInput in, List<String> fields) {
        this.in = in;
        this.fields = fields.toArray(new String[0]);
    }
    
    /**
     * Removes the last separator from the end of the string
     * @param buf the string buffer
     * @param sep the separator to remove
     * @return the instance of the string buffer
     */
    private static StringBuilder removeLastSeparator(StringBuilder buf, String sep) {
        // This drops the last sep.length() characters without checking that they match. An empty
        // separator, or a buffer shorter than the separator, removes nothing.
        if(buf.length() >= sep.length()) {
            buf.setLength(buf.length() - sep.length());
        }
        return buf;
    }
    
    public static EventInput createEvent(String archive) throws IOException {
        ArchiveFinder finder = new ArchiveFinder(archive);
        return finder.createEventInput(finder.getArchiveTimeSpan());
    }

    public static void write(String str) {
        System.out.print(str);
    }

    public void close() {
    }
    
    /**
     * Prints the header string when this flag is true. The default is false.
     * @param on If true the header string will be printed.
     */
    public final void setPrintHeader(boolean on) {
        printHeader = on;
    }

    /**
     * Prints the footer string when this flag is true. The default is false.
     * @param on If true the footer string will be printed.
     */
    public final void setPrintFooter(boolean on) {
        printFooter = on;
    }
    
    /**
     * Sets the field separator
     * @param sep the field separator
     */
    public final void setFieldSeparator(String sep) {
        fieldSeparator = sep;
    }

    /**
     * Sets the event separator
     * @param sep the event separator
     */
    public final void setEventSeparator(String sep) {
        eventSeparator = sep;
    }

    /**
     * Sets the format for the date fields
     * @param pattern the date format pattern
     */
    public final void setDateFormat(String pattern) {
        dateFormat = new SimpleDateFormat(pattern);
    }
    
    @Override
    public final void run() {
        // The header is printed before the input is read, so it appears even when no events
        // follow.
        if(printHeader)
            write(fieldNamesToString() + eventSeparator);
        // try-with-resources closes the input even when read throws. The footer is written only
        // after every event was read.
        try (EventInput in = this.in) {
            for(Event event = in.read(); event != null; event = in.read()) {
                writeEvent(event.getMap());
            }
            if(printFooter)
                write(fieldNamesToString());
        } catch (IOException ex) {
            logger.error("Unable to export the events", ex);
        } finally {
            close();
        }
    }
    
    /**
     * Function called for each event. Writes the event data followed by the event separator.
     * @param data The map from fields to the event data
     */
    private void writeEvent(Map<String, Object> data) {
        write(eventToString(data) + eventSeparator);
    }
    
    /**
     * Converts the event data represented by the Map object 
     * to the string in the CSV format
     * @param data The event data
     * @return the string in the CSV format
     */
    private String eventToString(Map<String, Object> data) {
        buf.setLength(0);
        int i = 0;
        // Fields are removed from the event map as they are written, so the map is modified. Once
        // it is empty, the remaining columns are filled with bare separators, keeping one column
        // per field. For example, fields a,b,c with data {a=1} give "1,,".
        for(; i < fields.length && !data.isEmpty(); ++i) {
            // A field listed twice yields an empty second column, because the first remove already
            // took the value.
            appendField(buf, valueToString(data.remove(fields[i])));
        }
        for(; i < fields.length; ++i) {
            buf.append(fieldSeparator);
        }
        // With no fields, the buffer stays empty and the result is "".
        return removeLastSeparator(buf, fieldSeparator).toString();
    }
    
    /**
     * Converts all field names to the CSV string
     * @return the CSV string
     */
    private String fieldNamesToString() {
        buf.setLength(0);
        for(String field : fields) {
            appendField(buf, field);
        }
        return removeLastSeparator(buf, fieldSeparator).toString();
    }

    /**
     * Appends the field to the string and adds the field separator
     * @param buf the field buffer
     * @param field the field text
     */
    private void appendField(StringBuilder buf, String field) {
        if(field != null)
            buf.append(field);
        buf.append(fieldSeparator);
    }
    
    /**
     * Converts the object to a string. This method converts dates using the timestamp format.
     * @param obj the object to convert
     * @return the string representation of the object
     */
    private String valueToString(Object obj) {
        // A null value is written as an empty column.
        if(obj == null)
            return null;
        if(quoteString && obj instanceof String)
            return StringQuote + ((String)obj).replace(StringQuote, StringQuote + StringQuote) + StringQuote;
        // Dates are formatted with dateFormat, which setDateFormat can replace. Other values use
        // String.valueOf.
        if(obj instanceof Date)
            return dateFormat.format((Date)obj);
        return String.valueOf(obj);
    }
    
    public final void setQuoteString(boolean onOff) {
        quoteString = onOff;
    }    
}
