/*
 * Describes one archive file on disk and the time range it covers. The start time is taken from
 * the numeric prefix of the file name, and the length in seconds is given by the caller,
 * defaulting to zero. getEndTime, getTimeSpan and contains are all derived from these two values,
 * and compareTo orders files by start time. Name, parent and path queries are passed to the
 * wrapped File.
 */
package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SymcArchiveFile implements Comparable<SymcArchiveFile> {
    private static final Logger logger = LoggerFactory.getLogger(SymcArchiveFile.class);

    private final File file;
    private final int size;
    private final int time;
    private final int seconds;
    /**
     * Filled on the first getBaseName call and reused after that.
     */
    private String basename; 

    SymcArchiveFile(final File file, final int seconds) {
        assert file != null;
        this.file = file;
        // The length is read once here and narrowed to int, so size() does not reflect later
        // changes to the file.
        this.size = (int) file.length();
        this.time = getFileTime(file.getName());
        this.seconds = seconds;
    }
    
    SymcArchiveFile(final File file) {
        this(file, 0);
    }

    public final boolean exists() {
        return file.exists();
    }
    
    public final void delete() {
        // A failed delete is logged only while the file still exists, so a file that is already
        // gone is not reported.
        if (!file.delete() && file.exists()) {
            logger.warn("Unable to delete: {}", file.getPath());
        }
    }
    
    public final int getTime() {
        return time;
    }
    
    public final int getEndTime() {
        return time + seconds;
    }
    
    public final TimeSpan getTimeSpan() {
        return new TimeSpan(time, time + seconds);
    }

    public final boolean contains(final int t) {
        // Both ends are inclusive here, unlike TimeSpan.contains, which excludes the end. With
        // time 100 and 60 seconds, 160 is contained, but the span from getTimeSpan does not
        // contain it.
        return t >= time && t <= time + seconds;
    }
    
    @Override
    public final int compareTo(final SymcArchiveFile other) {
        return Long.compare(time, other.time);
    }

    /**
     * The digits before the first dot are parsed as a long and passed through TimeUtils.seconds. A
     * name with no dot or a non-numeric prefix is logged, and the method returns
     * TimeUtils.seconds(0).
     */
    private static final int getFileTime(final String name) {
        long time = 0;
        try {
            time = Long.parseLong(name.substring(0, name.indexOf('.')));
        } catch (final NumberFormatException | IndexOutOfBoundsException ex) {
            logger.error("Invalid file name: " + name);
        }
        return TimeUtils.seconds(time);
    }

    public final int size() {
        return size;
    }

    /**
     * Returns the string representation of this object. The default format is the file name.
     */
    @Override
    public final String toString() {
        return getName();
    }

    //	File's delegated methods
    /**
     * Returns the simple file name.
     */
    public final String getName() {
        return file.getName();
    }

    /**
     * Returns the parent folder of the file.
     */
    public final String getParent() {
        return file.getParent();
    }

    /**
     * Returns the file path.
     */
    public final String getPath() {
        return file.getPath();
    }

    /**
     * Returns the base name which is the file's pathName without extension.
     * 
     * @return String
     */
    public final String getBaseName() {
        if (basename == null)
            basename = Archive.removeFileExt(file.getPath());
        return basename;
    }
}
