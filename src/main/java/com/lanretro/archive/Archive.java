package com.lanretro.archive;

import com.lanretro.archive.utils.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Directory structure: <pre>
 *     baseDir/
 *             year/                    (4 digits)
 *                 month/               (2 digits)
 *                      day/            (2 digits)
 *                           file1.sar
 *                           file2.sar
 *                           ...
 *                            
 * </pre>
 * An instance of this class serves as a manager of this directory structure.  
 */
public final class Archive {
    private static final Logger logger = LoggerFactory.getLogger(Archive.class);
    private static final boolean isPosixFileSystem;

    static {
        String os = System.getProperty("os.name");
        // An empty or missing os.name, or any name containing "win" in any case, turns off POSIX
        // permission attributes for new directories.
        isPosixFileSystem = !Strings.isEmpty(os) && !os.toLowerCase().contains("win");
    }
    /**
     * Shared by every Archive in the JVM. Each configure call overwrites it, and mkdir reads it
     * for all instances. Null means directories are created with platform defaults.
     */
    private static String directoryPermissions = null;
    
    /** This predicate detects directories that contain an archive, i.e. that
     * have an indexed fields table file.
     */
    public static final Predicate<Path> IsArchive = dir -> Files.exists(dir.resolve(FieldTable.FIELDS_FILE_NAME));
    
    // Configuration parameters for the archive
    public static final String HOME                 = "home";
    public static final String UUID                 = "uuid";
    public static final String Index                = "indexed_fields";
    public static final String MAX_FILE_SIZE        = "max_file_size";
    public static final String MAX_FILE_TIME        = "max_file_time";
    public static final String RETENTION_TIME       = "purge_after";
    public static final String MAX_ARCHIVE_SIZE     = "max_archive_size";
    public static final String MAX_ARCHIVE_QUOTA    = "max_archive_quota";
    public static final String FREE_SPACE_SIZE      = "free_space_size";
    public static final String FREE_SPACE_QUOTA     = "free_space_quota";
    public static final String FLUSH_TIMEOUT        = "flush_timeout";
    public static final String ERROR_TIMEOUT        = "error_timeout";
    public static final String Flatten              = "flatten";
    
    public static final int KB                      = 1024;     // Kilobyte
    public static final int MB                      = 1024*1024;// Megabyte
    public static final long MS_PER_SEC             = 1000L;    // milliseconds per second 
    public static final int SEC_PER_MIN             = 60;       // seconds per minute
    /**
     * 2*60*60 = 7200 seconds, or two hours. setMaxFileAge accepts nothing longer.
     */
    public static final int MAX_FILE_AGE            = 2*60*60;  // Max time interval for a file in seconds
    public static final String FileExt              = ".sar";
    public static final int MinFileSize             = MB;
    /**
     * 2000*MB = 2,097,152,000 bytes, which is still below Integer.MAX_VALUE, so file sizes fit in
     * an int.
     */
    public static final int MaxFileSize             = 2000*MB;  // Max single file size: 2000MB
    
    private final Path baseDir;     // The base directory for the archive
    private Path currentDir;        // The directory where the files are being created 
                                    // at the moment
    private final ArchiveMonitor monitor;
    private final Calendar calendar = new GregorianCalendar();
    private int maxFileSize = 250*MB;
    private long maxArchiveSize;
    private int maxFileAge = MAX_FILE_AGE;
    private int flushTimeout = 10;
    private int errorTimeout = 60;
    /**
     * -1 matches no day of year, so the first getFolder call always builds currentDir.
     */
    private int dayOfYear = -1;

    /**
     * Constructs a new Archive class that manages the directory structure specified by the home parameter.
     * 
     * @param home 
     *            The base directory of the archive.
     */
    public Archive(Path home) {
        this.baseDir = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
        monitor = new ArchiveMonitor(baseDir);
    }
    
    /**
     * Constructs a new Archive class that manages the directory structure specified by the home parameter.
     * 
     * @param home 
     *            The base directory of the archive.
     */
    public Archive(String home) {
        this(Paths.get(home).toAbsolutePath().normalize());
    }
    
    /**
     * 
     * Configures an existing archive, creates an archive if it does not exists. It returns an
     * Archive object which point to the root of the archive folder.
     * @param home 
     *            The base directory of the archive.
     * @param conf
     *            The configuration map with the following keys:
     *            - indexed_fields - list or string containing the fields to be indexed
     *            - dir_permissions - folder permissions
     *            - max_archive_size - maximum archive size in megabytes
     *            - max_archive_quota - maximum archive size as the total disk space percentage
     *            - free_space_size - free disk space required in megabytes
     *            - free_space_quota - free disk space quota as the disk space percentage
     *            - max_file_size - maximum archive file size in megabytes
     *            - max_file_time - maximum time interval covered by a file in minutes
     *            - purge_after - the number of days to keep a file
     *            - flush_timeout - the time to flush idle files 
     *            - error_timeout - the time for retrying on file I/O error (in seconds)
     *
     * @return the new archive object
     */
    public static Archive configure(Path home,  Map<String, Object> conf) {
        Archive archive = new Archive(home);
        
        // Indexed fields are written only when no loadable index file exists. An existing file
        // keeps its fields.
        archive.ensureIndexFile(indexedFields(conf));

        // "rwxr-x---" applies when the key is absent. The value is stored statically, so it also
        // affects later directories of every other instance.
        directoryPermissions = (String) conf.getOrDefault("dir_permissions", "rwxr-x---");

        // Megabytes are widened to long before multiplying, because 4096 MB is 4,294,967,296 bytes
        // and would overflow an int. A value of 0 or below, or an absent key, leaves the limit
        // unset.
        int n = getInt(conf, MAX_ARCHIVE_SIZE);
        if(n > 0)
            archive.setMaxDiskUsage(n*(long)MB);
        
        // This runs after max_archive_size, so when both are given the quota's byte value replaces
        // the size limit.
        n = getInt(conf, MAX_ARCHIVE_QUOTA);
        if(n > 0)
            archive.setMaxDiskQuota(n);

        n = getInt(conf, FREE_SPACE_SIZE);
        if(n > 0)
            archive.setFreeSpaceSize(n*(long)MB);

        n = getInt(conf, FREE_SPACE_QUOTA);
        if(n > 0)
            archive.setFreeSpaceQuota(n);

        // This must come after the archive size and quota settings, because setMaxFileSize caps
        // the file size against maxArchiveSize. The result must lie between 1 and 2000 MB or
        // setMaxFileSize throws.
        n = getInt(conf, MAX_FILE_SIZE);
        if(n > 0)
            archive.setMaxFileSize((int)Math.min(n*(long)MB, Integer.MAX_VALUE));

        n = getInt(conf, MAX_FILE_TIME);
        // setMaxFileAge ignores values above 120 minutes, which leaves the two-hour default.
        if(n > 0)
            archive.setMaxFileAge(n); // in minutes

        n = getInt(conf, RETENTION_TIME);
        // Days are converted to minutes: 30 days gives 43,200 minutes, which setMaxFileLongevity
        // turns into 2,592,000 seconds.
        if(n > 0)
            archive.setMaxFileLongevity(n*24*60);
        
        n = getInt(conf, FLUSH_TIMEOUT);
        if(n > 0)
            archive.flushTimeout = n; // sec
        
        n = getInt(conf, ERROR_TIMEOUT);
        if(n > 0)
            archive.errorTimeout = n; // sec

        return archive;
    }
    
    public static Archive configure(Map<String, Object> conf) {
        // A missing or blank home falls back to "." and is resolved against the working directory.
        Path home = Paths.get(home((String)conf.get(HOME))).toAbsolutePath().normalize();
        return configure(home, conf);
    }
    
    private static String createFileName(long time) {
        return time + FileExt;
    }
    
    /**
     * Removes the extension from the file
     * @param name the file name with the extension
     * @return the file name without the extension
     */
    static String removeFileExt(String name) {
        // Precondition: name contains a dot. "1500000000000.sar" gives "1500000000000". Without a
        // dot, substring(0, -1) throws StringIndexOutOfBoundsException.
        int dot = name.lastIndexOf('.');
        return name.substring(0, dot);
    }
    
    private static String sprintf0d(int num) {
        String s = Integer.toString(num);
        // Pads to two digits, so 7 becomes "07". Numbers with two or more digits come back
        // unchanged because len is then zero or negative.
        int len = 2 - s.length();
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < len; ++i)
            sb.append('0');
        sb.append(s);
        return sb.toString();
    }
    
    private static void error(String msg) {
        logger.error(msg);
        throw new IllegalArgumentException(msg);
    }
    
    private static int getInt(Map<String, Object> conf, String name) {
        // Numbers are truncated by intValue. Strings are parsed and throw NumberFormatException
        // when not an integer. Anything else, including an absent key, yields 0, which callers
        // treat as unset.
        Object o = conf.get(name);
        if(o instanceof Number)
            return ((Number)o).intValue();
        if(o instanceof String) {
            return Integer.parseInt((String)o);
        }
        return 0;
    }
    
    @SuppressWarnings("unchecked")
    private static Collection<String> indexedFields(Map<String, Object> conf) {
        // Returns null when the key is missing or of another type, and ensureIndexFile then leaves
        // the index file alone.
        Object o = conf.get(Index);
        if(o instanceof Collection)
            return (Collection<String>)o;
        if(o instanceof String)
            return Strings.split((String)o);
        return null;
    }

    public static String home(String home) {
        String s = Strings.trim(home);
        return Strings.isEmpty(s)? "." : s;
    }

    /**
     * Creates the archive base directory. This method creates the complete path
     * if necessary. 
     * @return <code>this</code>
     * @throws IOException Failed to create a folder
     */
    public Archive init() throws IOException {
        if(logger.isInfoEnabled())
            logger.info("Initializing archive: {}", baseDir);
        mkdir(baseDir);
        return this;
    }
    
    /**
     * Creates a new file for the time passed to it. The new file is placed into
     * the date specific sub-folder.
     * @param time The event time
     * @return The path to the new file
     * @throws IOException unable to create a file
     */
    Path newFile(long time) throws IOException {
        // Files are named by the event time in milliseconds, e.g. 1500000000000.sar, so the same
        // time always yields the same path. Only the day folder is created here, not the file.
        String name = createFileName(time);
        if(logger.isInfoEnabled())
            logger.info("Created new file: {}", name);
        return getFolder(time).resolve(name);
    }

    /**
     * Returns the folder that matches the specified time. The same folder is
     * returned for multiple calls with the same time.
     * @param time The event time
     * @return The folder corresponding to the time specified
     */
    private Path getFolder(long time) throws IOException {
        // The calendar and currentDir are shared mutable state, so getFolder must not run
        // concurrently on one instance. The calendar's default time zone decides the day folder.
        calendar.setTimeInMillis(time);
        // The year is part of the key, so the same day of another year gets its own folder.
        int today = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        if(dayOfYear != today) {
            dayOfYear = today;
            // Calendar.MONTH is zero-based, hence the +1, so January goes into folder "01".
            currentDir = baseDir.
                    resolve(Integer.toString(calendar.get(Calendar.YEAR))).
                    resolve(sprintf0d(calendar.get(Calendar.MONTH)+1)).
                    resolve(sprintf0d(calendar.get(Calendar.DAY_OF_MONTH)));
        }
        try {
            // mkdir is called on every request, not only on a day change, so a day folder removed
            // in the meantime, for example by empty-folder cleanup, is recreated.
            mkdir(currentDir);
        } catch (IOException e) {
        	logger.error("Cannot create a new folder: {}", currentDir);
            throw e;
        }
        return currentDir;
    }
    
    
    /**
     * Creates a directory by creating all nonexistent ancestor directories first
     * @param dir the directory to create
     * @throws IOException failed to create the directory
     */
    private static void mkdir(Path dir) throws IOException {
        // The permission attribute applies only to directories that createDirectories creates, and
        // existing ones keep their permissions. A malformed permission string makes fromString
        // throw IllegalArgumentException.
        if(isPosixFileSystem && directoryPermissions != null) {
            Files.createDirectories(dir, 
                    PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString(directoryPermissions)));
        } else {
            Files.createDirectories(dir);
        }
    }

    /**
     * Returns the maximum allowed size of the archive file in bytes
     * @return the maximum allowed size of the archive file
     */
    public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Sets the maximum archive file size. 
     * @param size the maximum allowed size of the SAR file
     */
    public void setMaxFileSize(int size) {
        // A size of 0 or below keeps the current value, which is then validated again.
        if(size > 0)
            maxFileSize = size;
        if(maxFileSize < MinFileSize || maxFileSize > MaxFileSize)
            error("Invalid max file size: " + size + 
                    ". Valid range: " + (MinFileSize/MB) + "MB to " + (MaxFileSize/MB) + "MB");

        // The file size is capped at half the archive limit, but never below 1 MB. For example, a
        // 300 MB archive limit gives a 150 MB file size. The int cast holds because the quotient
        // is already below maxFileSize. The cap is applied only here, so the archive limit has to
        // be set first.
        if(maxArchiveSize > 0 && (maxArchiveSize/2) < maxFileSize) {
            maxFileSize = Math.max((int)(maxArchiveSize/2), MinFileSize);
            if(logger.isInfoEnabled())
                logger.info(String.format("%s: maxArchiveSize=%,d, changed maxFileSize=%,d", baseDir, maxArchiveSize, maxFileSize));
        }
    }

    /**
     * Returns the maximum age (interval between the first event time and the last
     * event time) of the SAR file.
     * @return the maximum age of the SAR file in seconds.
     */
    public int getMaxFileAge() {
        return maxFileAge;
    }

    /**
     * Sets the maximum interval for creating a SAR file. This option can be used
     * to increase the probability of finding a SAR file with the specified event.
     * NOTE: files that receive no events for the specified interval will be closed.
     * @param minutes the maximum interval for creating a SAR file
     */
    public void setMaxFileAge(int minutes) {
        // 120 minutes is the longest accepted value, and larger values are dropped silently. Zero
        // or negative minutes are accepted, so callers filter them out.
        int seconds = minutes*SEC_PER_MIN;
        if(seconds <= MAX_FILE_AGE)
            maxFileAge = seconds;
    }
    
    /**
     * Sets the maximum file time in the archive.
     * @param longevity the time in minutes
     */
    public void setMaxFileLongevity(int longevity) {
        // Minutes are converted to seconds, so 43,200 minutes becomes 2,592,000 seconds.
        monitor.setFileLongevity(longevity*SEC_PER_MIN);
    }
    
    /**
     * Sets the maximum disk space in bytes used by the archive. It does not include the 
     * free space required by the archive.
     * @param maxSize the maximum available disk space.
     */
    public void setMaxDiskUsage(long maxSize) {
        // maxArchiveSize is kept alongside the monitor's copy because setMaxFileSize reads it.
        monitor.setMaxDiskUsageBytes(maxArchiveSize = maxSize);
    }

    /**
     * Sets the maximum available disk space as a percentage of the total disk space.
     * @param quota the percentage of the available disk space. 
     * Valid range 1-100%.
     */
    public void setMaxDiskQuota(int quota) {
        if(quota <= 0 || quota > 100)
            error("Invalid max disk usage quota: " + quota + ". Valid range: 1-100");
        // File.getTotalSpace returns 0 when the path does not name an existing partition, which
        // makes the limit 0.
        long total = baseDir.toFile().getTotalSpace();
        if(logger.isInfoEnabled())
            logger.info(String.format("%s: total space=%,d", baseDir, total));
        // Dividing first loses fewer than 100 bytes. For example, 500,000,000,000 bytes at 20
        // percent gives 100,000,000,000.
        maxArchiveSize = (total/100)*quota;
        if(logger.isInfoEnabled())
            logger.info(String.format("%s: maxArchiveSize=%,d", baseDir, maxArchiveSize));
        monitor.setMaxDiskUsageBytes(maxArchiveSize);
    }
    
    /**
     * Sets the minimum amount of free disk space which is guaranteed to remain
     * unused by the archive.
     * @param size the required size of free disk space.
     */
    public void setFreeSpaceSize(long size) {
        monitor.setFreeSpaceSize(size);
    }

    /**
     * Sets the minimum free disk space quota as a percentage of the total disk space.
     * @param quota the required percentage of free disk space. 
     * Valid range 0-100%.
     */
    public void setFreeSpaceQuota(int quota) {
        // Unlike the disk usage quota, a quota of 0 is accepted here.
        if(quota < 0 || quota > 100)
            error("Invalid free disk space quota: " + quota + ". Valid range: 0-100");
        monitor.setFreeSpaceQuota(quota);
    }
    
    /**
     * Starts archive monitor
     */
    public void startMonitor() {
        // The daemon flag is set before start, and as a daemon the monitor does not keep the JVM
        // running.
        monitor.setDaemon(true);
        monitor.start();
    }
    
    /**
     * Stops the archive monitor
     */
    public void stopMonitor() {
        // The interrupt only requests the stop, and this call does not wait for the monitor to
        // finish.
        monitor.interrupt();
    }

    /**
     * Returns the path to the root of the archive
     */
    @Override
    public String toString() {
        return baseDir.toString();
    }
    
    /**
     * Returns the path to the root of the archive
     */
    public Path path() {
        return baseDir;
    }

    public final int getFlushTimeout() {
        return flushTimeout;
    }

    public final int getErrorTimeout() {
        return errorTimeout;
    }

    /**
     * Returns the path to the indexed fields table file
     * @return the path to the indexed fields table file
     */
    public final Path indexFilePath() {
        return baseDir.resolve(FieldTable.FIELDS_FILE_NAME);
    }
    
    public void ensureIndexFile(Collection<String> indexed) {
        if(indexed != null) {
            Path file = indexFilePath();
            try {
                FieldTable table = new FieldTable();
                // An existing, loadable table is never overwritten, and the given fields are
                // stored only when loading fails.
                if(!table.loadIndexedFields(file)) {
                    // The index file may be written before init, so the base directory is created
                    // on demand.
                    if(!Files.exists(baseDir))
                        mkdir(baseDir);
                    if(logger.isInfoEnabled())
                        logger.info("Creating indexed fields file: {}", file);
                    FieldTable.storeIndexedFields(file, indexed);
                }
            } catch (IOException ex) {
                // I/O errors are logged and not rethrown, so configure continues without an index
                // file.
                logger.warn("Unable to access the indexed fields file: {}", file, ex);
            }
        }
    }
    
    /**
     * Converts the event to a map containing the event fields with the
     * uuid, log name, and log time fields
     * @param path the path used to build the log name
     * @param event the event to convert
     * @param uuid the uuid field name
     * @param logName the log name field name
     * @param logTime the log time field name
     * @return the event map with the added fields
     */
    public static Map<String, Object> eventToMap(Path path, Event event, String uuid, String logName, String logTime) {
        // The three fields are put into the map returned by getMap and replace any entries with
        // the same names.
        Map<String,Object> data = event.getMap();
        data.put(uuid, event.uuid());
        data.put(logName, event.logName(path));
        data.put(logTime, event.getTime());
        return data;
    }
}
