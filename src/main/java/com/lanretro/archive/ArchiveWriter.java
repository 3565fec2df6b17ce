/*
 * Appends events to the current archive file and its index, and starts a new file when needed.
 * init reads the size and age limits plus the indexed field names. create then opens a file with
 * an ArchiveFileWriter, a fresh FieldTable and an IndexBuilder, all tied to the file's start
 * second. Every write and flush first checks for rollover, which happens when time goes backwards,
 * the size limit is reached or the age deadline passes. Rollover is close followed by create. init
 * must run before write or flush, because both read the writer that create opens.
 */
package com.lanretro.archive;

import com.lanretro.archive.idx.IndexBuilder;
import com.lanretro.archive.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final
class ArchiveWriter implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveWriter.class);

    private final Archive archive;

    private FieldTable fields;
    private Set<String> indexedFields;

    private ArchiveFileWriter writer;
    private IndexBuilder index;

    private int maxFileSize;
    private int maxFileAge;
    /**
     * Millisecond deadline for age-based rollover. It is Long.MAX_VALUE when maxFileAge is 0.
     */
    private long nextRollover;
    /**
     * Time passed to the last write or flush. It is set even when that call throws, and
     * checkRollover compares against it to detect time going backwards.
     */
    private long lastEventTime;

    private ArchiveListener listener;
    private Path file;

    public ArchiveWriter(Archive archive) {
        this.archive = archive;
    }

    public final void init() throws IOException {
        init(System.currentTimeMillis());
    }

    /**
     * A failure to read the indexed fields is only logged; the writer still opens a file, with
     * whatever indexedFields held.
     */
    public final void init(long ts) throws IOException {
        maxFileSize = archive.getMaxFileSize();
        maxFileAge = archive.getMaxFileAge();
        if (logger.isInfoEnabled())
            logger.info(String.format("maxFileSize=%,d, maxFileAge=%,d", maxFileSize, maxFileAge));

        File index = archive.indexFilePath().toFile();
        try {
            FieldTable table = new FieldTable(index);
            indexedFields = table.getIndexedFields();

            if (indexedFields.isEmpty())
                logger.info("the indexed fields file {} does not exist or empty", index);
        }
        catch (IOException e) {
            logger.error("Unable to access the indexed fields " + index, e);
        }

        create(ts);
    }

    public final void create(long ts) throws IOException {
        file = archive.newFile(ts);
        int time = TimeUtils.seconds(ts);
        String filename = file.toString();
        String name = Archive.removeFileExt(filename);
        if (logger.isInfoEnabled())
            logger.info("Created a new file: {}", filename);

        // TRUNCATE_EXISTING means a file already at this path is overwritten from its start.
        this.writer = new ArchiveFileWriter(filename, FileChannel.open(this.file,
                                            StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                                            StandardOpenOption.TRUNCATE_EXISTING), time);
        // Each file gets a new FieldTable seeded with the indexed field names, so field codes are
        // assigned per file.
        this.fields = new FieldTable(indexedFields);
        this.index = new IndexBuilder(name, time, fields);

        if (this.maxFileAge != 0) {
            // Adds maxFileAge to the file's start second, then converts the sum with
            // TimeUtils.milliseconds to get the rollover deadline.
            this.nextRollover = TimeUtils.milliseconds(time + maxFileAge);
        }
        else {
            this.nextRollover = Long.MAX_VALUE;
        }

        if (this.listener != null)
            this.listener.archiveCreated(this.file);
    }

    public final Event write(long time, Map<String, Object> map) throws IOException {
        try {
            // Rollover is checked before writing, so the event that arrives after a limit is
            // crossed goes into the new file.
            if (checkRollover(time)) {
                rollover(time);
            }

            Event event = writeEvent(time, map);
            if (event != null)
                return event;

            // If event length is bigger than one chunk size, one chunk will contain
            // this single event, and its chunk offset size will big than max chunk size
            event = writeEvent(time, map);
            if (event != null)
                return event;

            throw new RuntimeException(
                String.format("The event is bigger than the max size %,d in archive: %s",
                              ArchiveFile.BUFFER_SIZE, toString()));
        }
        catch (Event.TooManyFields ex) {
            // The field table has no room for another field, so a new file with an empty table is
            // started and the write is tried once more. A second TooManyFields becomes a
            // RuntimeException.
            rollover(time);
            try {
                Event event = writeEvent(time, map);
                if (event != null)
                    return event;

                throw new RuntimeException(
                    String.format("The event is bigger than the max size %,d in archive: %s",
                                  ArchiveFile.BUFFER_SIZE, toString()));
            }
            catch (Event.TooManyFields e) {
                throw new RuntimeException(
                    String.format("The event has more than %,d fields in archive: %s",
                                  FieldID.MAX_ID, toString()));
            }
        }
        finally {
            // Runs whether the write succeeds or fails, so the next rollover check always compares
            // against this call's time.
            lastEventTime = time;
        }
    }

    public final void flush(long time) throws IOException {
        try {
            if (checkRollover(time)) {
                rollover(time);
            }
            else {
                int secs = TimeUtils.seconds(time);
                // With no rollover, the index and the file writer are told how much time has
                // passed. When writer.timeout returns a positive second, the index writes an entry
                // for it.
                index.timeout(secs);
                secs = writer.timeout(secs);
                if (secs > 0)
                    index.write(secs);
            }
        }
        finally {
            lastEventTime = time;
        }
    }

    private final Event writeEvent(long time, Map<String, Object> map) throws IOException, Event.TooManyFields {
        // The writer encodes the event with this file's FieldTable, and the IndexBuilder records
        // it. When updateChunk returns a positive second, the index writes an entry for that
        // second.
        ArchiveEvent ev = writer.writeEvent(time, map, fields);
        if (ev != null) {
            index.index(ev);

            int sec = writer.updateChunk();
            if (sec > 0)
                index.write(sec);

            // The returned Event holds the caller's map and the uid assigned by the file writer.
            return new Event(time, ev.getUid(), map);
        }

        return null;
    }

    @Override
    public final void close() throws IOException {
        if (writer != null) {
            if (index != null) {
                // The index is closed first, using the writer's chunk time, before the file
                // channel closes.
                index.close(writer.chunkTime());
                index = null;
            }
            writer.close();

            // A file with no bytes written is deleted along with its companion files instead of
            // being reported to the listener.
            if (writer.size() > 0) {
                if (listener != null)
                    listener.archiveClosed(file);
            }
            else {
                removeEmptyArchiveFiles();
            }

            // Clearing the writer makes a repeated close do nothing.
            writer = null;
        }
    }

    private final void rollover(long time) throws IOException {
        close();
        create(time);
    }

    private final boolean checkRollover(long time) {
        // time went backwards relative to the last written event
        if (time < lastEventTime) {
            logger.warn("Rolling over archive because time is earlier than last rollover time. "
                            + "Time: {}, last rollover time: {}, archive: {}",
                        Instant.ofEpochMilli(time),
                        Instant.ofEpochMilli(lastEventTime),
                        toString());
            // A backward step always forces a new file, whatever the size or age.
            return true;
        }

        // either a max files size exceeded or out of the existing time chunk
        int size = writer.size();

        // Both bounds are inclusive: a size of exactly maxFileSize, or a time exactly at
        // nextRollover, rolls over.
        return size >= maxFileSize || time >= nextRollover;
    }

    @Override
    public final String toString() {
        return archive.toString();
    }

    public void setListener(ArchiveListener listener) {
        this.listener = listener;
    }

    private final void removeEmptyArchiveFiles() {
        if (file != null) {
            // Base name without its extension, used to match companion files in the same
            // directory.
            String baseName = Archive.removeFileExt(file.getFileName().toString());
            Path dir = file.getParent();

            if (logger.isInfoEnabled())
                logger.info("Deleting file: {}", file);
            try {
                Files.delete(file);
            }
            catch (NoSuchFileException e) {
                // NoSuchFileException is caught before IOException, so a file that is already gone
                // is only logged at info level.
                if (logger.isInfoEnabled())
                    logger.info("No such file: {}", file, e);
            }
            catch (IOException e) {
                logger.warn("Unable to delete file: {}", file, e);
            }

            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                files.forEach(
                    (f) -> {
                        // Every entry in the directory whose name starts with the base name is
                        // deleted; these are the index files logged below.
                        if (f.getFileName().toString().startsWith(baseName)) {
                            if (logger.isInfoEnabled())
                                logger.info("Deleting index file: {}", f);
                            try {
                                Files.delete(f);
                            }
                            catch (IOException e) {
                                logger.warn("Unable to delete index file: {}", f, e);
                            }
                        }
                    }
                );
            }
            catch (IOException e) {
                logger.warn("Unable to walk directory: {}", dir, e);
            }
        }
    }
}
