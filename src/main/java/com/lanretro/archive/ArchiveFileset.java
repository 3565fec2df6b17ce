/*
 * Collects archive files from a folder tree, or a single file, into a list with their total byte
 * size and overall time span. scanFolder walks the tree recursively and sorts the result. It keeps
 * files that have the archive extension, a non-empty index file beside them and a name that yields
 * a positive number of seconds. Deleted files are reported through removeDeletedFile, which drops
 * that many entries from the front of the list and subtracts their bytes. The span is fixed at
 * construction and does not shrink.
 */
package com.lanretro.archive;

import com.lanretro.archive.idx.NameIndex;
import com.lanretro.archive.idx.TimeReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ArchiveFileset {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveFileset.class);
    private final ArchiveFileArray files;
    private final TimeSpan span;
    private long byteSize;

    /**
     * Wraps one file without the index-file and positive-seconds checks that scanning applies.
     */
    ArchiveFileset(final Path path) {
        Objects.requireNonNull(path, "path");
        files = new ArchiveFileArray(1);
        String basename = Archive.removeFileExt(path.toString());
        int seconds = TimeReader.numberOfSeconds(basename);
        SymcArchiveFile file = new SymcArchiveFile(path.toFile(), seconds);
        files.add(file);
        byteSize = file.size();
        span = file.getTimeSpan();
    }

    private ArchiveFileset(ArchiveFileArray files) {
        this.files = files;
        byteSize = files.byteSize;
        span = new TimeSpan(files.start, files.end);
    }

    static final ArchiveFileset scanFolder(Path dir) {
        ArchiveFileArray files = new ArchiveFileArray(256);
        scan(dir, files);
        if (! files.isEmpty()) {
            // Ordering comes from SymcArchiveFile's natural ordering.
            Collections.sort(files);
        }
        // An empty scan leaves start at Integer.MAX_VALUE and end at zero, so the span's start
        // lies after its end.
        return new ArchiveFileset(files);
    }

    private static final void scan(Path path, ArchiveFileArray files) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            // Subdirectories are scanned recursively into the same list; other entries are
            // ignored.
            stream.forEach((p) -> {
                if (Files.isRegularFile(p)) {
                    String name = p.toString();
                    if (name.endsWith(Archive.FileExt)) {
                        // only archive files with a non-empty index file
                        File file = new File(Archive.removeFileExt(name) + NameIndex.FILE_EXT);
                        if (file.isFile() && file.length() > 0L) {
                            files.add(p.toFile());
                        }
                    }
                } else if (Files.isDirectory(p)) {
                    scan(p, files);
                }
            });
        } catch(NotDirectoryException ex) {
            logger.warn("Invalid archive path: {}", path, ex);
        } catch(IOException ex) {
            logger.error("Unable to scan archive: {}", path, ex);
        }
    }

    /**
     * deleted counts entries removed from the front of the list, and bytes is their total size;
     * the caller must keep the two consistent.
     */
    final void removeDeletedFile(int deleted, long bytes) {
        files.removeDeletedFile(deleted);
        byteSize -= bytes;
    }

    final long getByteSize() {
        return byteSize;
    }

    final ArrayList<SymcArchiveFile> getFiles() {
        return files;
    }

    final int getSize() {
        return files.size();
    }

    final TimeSpan getSpan() {
        return span;
    }

    private static final class ArchiveFileArray extends ArrayList<SymcArchiveFile> {
        private static final long serialVersionUID = 1L;
        private long byteSize;
        /**
         * Extreme starting values let the first added file set both bounds.
         */
        private int start = Integer.MAX_VALUE;
        private int end = 0;

        ArchiveFileArray(int size) {
            super(size);
        }

        final void removeDeletedFile(int deleted) {
            if (deleted > 0) {
                removeRange(0, deleted);
            }
        }

        final void add(File file) {
            String basename = Archive.removeFileExt(file.getPath());
            int seconds = TimeReader.numberOfSeconds(basename);
            // Files whose name yields no positive seconds value are skipped and add to neither the
            // size nor the span.
            if (seconds > 0) {
                SymcArchiveFile fd = new SymcArchiveFile(file, seconds);
                super.add(fd);
                byteSize += fd.size();
                int start = fd.getTime();
                if (this.start > start) this.start = start;
                int end = fd.getEndTime();
                if (this.end  < end) this.end = end;
            }
        }
    }
}
