package com.lanretro.archive;

import com.lanretro.archive.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates a list of SAR files when it is initialized
 * or reloaded and provides access to the archive files and the observed time span.
 */
public final class ArchiveBrowser {
    static final Logger logger = LoggerFactory.getLogger(ArchiveBrowser.class);
    /**
     * Both deletion loops stop while at least this many files remain, so retention and space
     * cleanup never empty the archive.
     */
    private static final int MIN_FILES = 1; // Minimum number of files kept in the archive
    
    private final Path home;
    /**
     * scanArchive swaps in a whole new fileset, and volatile makes the replacement visible to
     * other threads.
     */
    private volatile ArchiveFileset fileset;

    /**
     * Constructs ArchiveBrowser
     * @param home path to the archive folder
     */
    ArchiveBrowser(Path home) {
        this.home = home.toAbsolutePath().normalize();
    }
    
    /**
     * Constructs ArchiveBrowser
     * @param home path to the archive folder
     */
    public ArchiveBrowser(String home) {
        this(Paths.get(home));
    }

    /**
     * Loads this archive
     * @throws IOException I/O error occurred accessing the archive
     */
    public void init() throws IOException {
        if(logger.isDebugEnabled())
            logger.debug("Loading archive: {}", home);
        if(Files.exists(home)) {
            scanArchive();
        } else {
            logger.error("Archive not found: {}", home);
            throw new InvalidArchive(home.toString());
        }
    }

    /**
     * Reloads the archive files
     */
    void scanArchive() {
        // A home that exists but is not a directory is passed to ArchiveFileset as it is, without
        // being scanned.
        if(Files.isDirectory(home)) {
            fileset = ArchiveFileset.scanFolder(home);
        } else {
            fileset = new ArchiveFileset(home);
        }
    }

    /**
     * This method returns the file path to indexed fields table.
     * @return Path to the indexed fields file
     */
    final Path indexedTableFile() {
        return home.resolve(FieldTable.FIELDS_FILE_NAME);
    }

    /**
     * Returns the total size of the archive in bytes
     * @return the total size of the archive in bytes
     */
    public long getArchiveSize() {
        return fileset.getByteSize();
    }

    /**
     * Returns the number of files in the archive
     * @return the number of files in the archive
     */
    public int numberOfFiles() {
        return fileset.getSize();
    }

    /**
     * Creates a file iterator
     * @param span time filter
     * @return The event list iterator
     */
    Iterator<SymcArchiveFile> fileIterator(TimeSpan span) {
        return new FileIterator(fileset.getFiles(), span);
    }

    /**
     * Creates a file iterator that can iterate the files in the reversed order
     * to the next iterator.
     * @param span time filter
     * @return The reversed ArchiveFile iterator
     */
    Iterator<SymcArchiveFile> reversedFileIterator(TimeSpan span) {
        return new ReversedFileIterator(fileset.getFiles(), span);
    }

    /**
     * Creates a file iterator over all files of the archive.
     * @return The ArchiveFile iterator
     */
    public Iterator<SymcArchiveFile> fileIterator() {
        return new FileIterator(fileset.getFiles());
    }

    /**
     * Returns the time frame, i.e. the interval between the first and the last
     * event in the archive.
     * @return The TimeSpan object
     */
    final TimeSpan getTimeSpan() {
        return fileset.getSpan();
    }
    
    /**
     * Returns the time of the newest event
     * @return the time of the newest event in the Archive
     */
    public final int endTime() {
        return fileset.getSpan().end;
    }
    
    /**
     * Returns the time of the oldest event
     * @return the time of the oldest event in the Archive
     */
    public final int startTime() {
        return fileset.getSpan().start;
    }

    public Path getArchiveHome() {
        return home;
    }

    /**
     * Deletes all empty directories and empty *.sar files that are two hours old.
     */
    void deleteEmptyFolders() {
        // The cutoff is two hours ago: 7200 s * 1000 = 7,200,000 ms. It is computed in long
        // because MS_PER_SEC is long.
        long time = System.currentTimeMillis() - Archive.MAX_FILE_AGE*Archive.MS_PER_SEC;
        
        // Cleanup is skipped when the fileset reports zero bytes.
        if(getArchiveSize() > 0)
            deleteEmptyFolders(home, TimeUtils.seconds(time));
    }
    
    /**
     * This method deletes one or more archive files to enforce the retention time
     * @param time deletes old files for the time specified
     */
    void deleteFiles(long time) {
        if(logger.isInfoEnabled())
            logger.info("{}: checking for files older than {}", home, TimeUtils.toString(time));
        
        // With 5 files, at most 4 are deleted. An empty fileset gives -1, and nothing is deleted.
        int maxFilesToDelete = fileset.getSize() - MIN_FILES;
        int t = TimeUtils.seconds(time);
        int deleted = 0;
        long byteSize = 0;
        for(SymcArchiveFile fd : fileset.getFiles()) {
            if((maxFilesToDelete - deleted) <= 0)
                break;
            
            if(fd.exists()) {
                // The loop stops at the first file newer than the cutoff, which relies on getFiles
                // listing files oldest first.
                if(fd.getTime() > t)
                    break;
                deleteArchiveFileSet(fd, "retention");
            } else {
                if(logger.isInfoEnabled())
                    logger.info("Missing file: {}", fd.getPath());
            }
            
            // Missing files are counted too, so removeDeletedFile receives their entries along
            // with the deleted ones.
            ++deleted;
            byteSize += fd.size();
        }

        fileset.removeDeletedFile(deleted, byteSize);
        if(logger.isInfoEnabled())
            logger.info(String.format("%s: archive size is %,d bytes", home, fileset.getByteSize()));
    }

    /**
     * Deletes files and all auxiliary files that were created from the main file
     * @param file Archive file
     * @param reason for deleting the file
     */
    private static final void deleteArchiveFileSet(SymcArchiveFile file, String reason) {
        // Precondition: the file name contains a dot.
        String basename = Archive.removeFileExt(file.getName());

        if(logger.isInfoEnabled())
            logger.info("Deleting: {} [{}]", file.getPath(), reason);
        
        // The parent is taken before deletion. Every remaining file in that directory whose name
        // starts with the base name, e.g. 1500000000000, is removed with it.
        File dir = new File(file.getParent());
        file.delete();

        // Delete all auxiliary files
        String[] names = dir.list();
        if(names != null) {
            for(String name : names) {
                if(name.startsWith(basename)) {
                    File f = new File(dir, name);
                    // A failed delete is reported only if the file still exists, so a file removed
                    // concurrently is not logged.
                    if(!f.delete() && f.exists()) {
                        logger.warn("Unable to delete: {}", f.getPath());
                    }
                }
            }
        }
    }

    /**
     * Returns the archive file that contains the specified time.
     * @param time time to find
     * @return file archive or null if event is not in this archive
     */
    final SymcArchiveFile findSarFile(int time) {
        // Times of 0 or below never match. Otherwise the first file whose range contains the time
        // is returned.
        if(time > 0) {
            ArrayList<SymcArchiveFile> files = fileset.getFiles();
            for(SymcArchiveFile file : files) {
                if(file.contains(time))
                    return file;
            }
        }
        return null;
    }

    /**
     * Walks the file hierarchy searches for directories without files and delete
     * them. It also scans the directories for *.sar files and deletes all the files
     * with size 0. This method makes a recursive call for each directory.
     * @param dir The starting directory
     * @param time The time that is used to exclude the empty files that are newer
     * than the time specified.
     */
    private static void deleteEmptyFolders(Path dir, int time) {
        boolean isEmpty = true;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for(Path path : stream) {
                // isEmpty reflects the directory at the start of the scan, so a directory whose
                // last children are deleted in this pass is removed only on a later call.
                isEmpty = false;
                if(Files.isDirectory(path)) {
                    deleteEmptyFolders(path, time);
                } else if(path.toString().endsWith(Archive.FileExt)) {
                    SymcArchiveFile archiveFile = new SymcArchiveFile(path.toFile());
                    // Only empty .sar files older than the cutoff are deleted, and newer empty
                    // files are kept.
                    if(archiveFile.size() == 0 && archiveFile.getTime() < time) {
                        deleteArchiveFileSet(archiveFile, "empty files");
                    }
                }
            }
        } catch (IOException ex) {
            logger.warn("deleteEmptyFolders - unable to walk directory: {}", dir, ex);
            return;
        }
        if(isEmpty) {
            try {
                Files.delete(dir);
                if(logger.isInfoEnabled())
                    logger.info("deleteEmptyFolders - deleted directory: {}", dir);
            } catch (NoSuchFileException ex) {
                // The directory vanished between the scan and the delete, and this is not treated
                // as an error.
                if(logger.isInfoEnabled())
                    logger.info("deleteEmptyFolders - no such directory: {}", dir);
            } catch (IOException ex) {
                logger.warn("deleteEmptyFolders - unable to delete directory: {}", dir, ex);
            }
        }
    }
    
    /**
     * This method deletes one or more archive files to free up disk space required by the archive
     * @param bytes the number of bytes to delete
     */
    void freeDiskSpace(long bytes) {
        if(logger.isInfoEnabled())
            logger.info(String.format("%s: trying to free %,d bytes", home, bytes));

        ArrayList<SymcArchiveFile> files = fileset.getFiles();
        int maxFilesToDelete = files.size() - MIN_FILES;
        int deleted = 0; 
        long byteSize = 0;
        for(SymcArchiveFile fd : files) {
            if((maxFilesToDelete - deleted) <= 0)
                break;
                
            // The size is read before deletion, while the file still exists.
            final long size = fd.size();
            if(fd.exists()) {
                deleteArchiveFileSet(fd, "low free space");
            } else {
                if(logger.isInfoEnabled())
                    logger.info("Missing file: {}", fd.getPath());
            }
            
            ++deleted;
            byteSize += size;
            // The loop stops once the total reaches the request, so freeing 100 MB from 60 MB
            // files deletes two files, or 120 MB, and from 50 MB files also two.
            if(byteSize >= bytes)
                break;
        }
        
        fileset.removeDeletedFile(deleted, byteSize);
        if(logger.isDebugEnabled())
            logger.debug("Archive size: {}", fileset.getByteSize());
    }
    
    private static final int findFirstFile(List<SymcArchiveFile> files, int t) {
        final int size = files.size();
        for(int i=0; i < size; ++i) {
            // Returns the index of the first file ending at or after t, or -1 when every file ends
            // before t.
            int time = files.get(i).getEndTime();
            if(t <= time)
                return i;
        }
        return -1;
    }
    
    private static final int findLastFile(List<SymcArchiveFile> files, int t) {
        final int size = files.size();
        for(int i=size-1; i >= 0; --i) {
            // Returns one past the last file starting at or before t, as an exclusive end index,
            // or -1 when all files start after t.
            int time = files.get(i).getTime();
            if(t >= time)
                return i+1;
        }
        return -1;
    }
    
    @Override
    public String toString() {
        return home.toString();
    }

    /**
     * This class is used for iterating over only those files that contain
     * the events that match the time range.
     */
    static class FileIterator implements Iterator<SymcArchiveFile> {

        protected final SymcArchiveFile [] files;
        private final int size;
        private int index = 0;

        /**
         * The list is copied into an array, so later changes to the list do not affect the
         * iteration.
         */
        FileIterator(List<SymcArchiveFile> list) {
            size = list.size();
            files = new SymcArchiveFile[size];
            list.toArray(files);
        }

        FileIterator(List<SymcArchiveFile> list, TimeSpan span) {
            int from = findFirstFile(list, span.start);
            if(from < 0) {
                size = 0;
                files = null;
            } else {
                // For example, files covering 10–19, 20–29 and 30–39 with a span of 15 to 25 give
                // from 0 and to 2, which selects the first two files. A to of -1 also falls into
                // the empty case below.
                int to = findLastFile(list, span.end);
                if(to < from) {
                    size = 0;
                    files = null;
                } else {
                    list = list.subList(from, to);
                    size = list.size();
                    files = new SymcArchiveFile[size];
                    list.toArray(files);
                }
            }
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public SymcArchiveFile next() {
            if(index < size)
                return files[index++];
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            // Removal is not supported, and the file array is fixed.
            throw new IllegalStateException();
        }
    }

    /**
     * This class extends the FileIterator and reverses the order of the ArchiveFiles.
     */
    private static final class ReversedFileIterator extends FileIterator {

        ReversedFileIterator(List<SymcArchiveFile> list, TimeSpan span) {
            super(list, span.negate());
            if(files != null) {
                // Elements are swapped from both ends toward the middle. With an odd length, the
                // middle element stays in place.
                int len = files.length/2;
                for(int i=0; i < len; ++i) {
                    final int j = files.length-1-i;
                    SymcArchiveFile file = files[i];
                    files[i] = files[j];
                    files[j] = file;
                }
            }
        }
    }
}
