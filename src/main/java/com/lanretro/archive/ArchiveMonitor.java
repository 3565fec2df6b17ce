/*
 * Runs a background thread that keeps an archive directory within its retention limits. Once the
 * directory exists, it scans it through ArchiveBrowser. It then loops: it deletes files older than
 * the longevity window, trims the archive when its size reaches the usage cap, and frees space
 * when the volume's free bytes fall below the minimum. After each pass it sleeps a minute, rescans
 * and removes empty folders. The setters supply the limits, and a limit of zero turns its check
 * off. The thread ends when interrupted or on any exception.
 */
package com.lanretro.archive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final
class ArchiveMonitor extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveMonitor.class);

    /**
     * Pause between maintenance passes, in milliseconds, which is one minute.
     */
    private static final long BACKGRD_THREAD_SLEEP = 60_000L;

    private final Path home;

    private long fileLongevity;         // max file longevity in milliseconds
    /**
     * Cap on the archive size. Zero or less skips the size check.
     */
    private long diskUsage;

    private long freeDiskSpace;         // minimum free disk space quota in bytes
    /**
     * Percentage of the volume's total space. When it is 1 to 99, it replaces freeDiskSpace, and
     * this is applied only once, at the start of run.
     */
    private int freeDiskSpaceQuota;

    ArchiveMonitor(Path home) {
        super("Archive Monitor");
        this.home = home;
        if (logger.isInfoEnabled())
            logger.info("{}: created", home);
    }

    public void run() {
        if (logger.isInfoEnabled())
            logger.info("{}: started", home);

        try {
            // Polls every five seconds until the home directory appears, so the monitor can be
            // started before the archive directory is created.
            while(! Files.exists(home)) {
                sleep(5_000L);
            }

            ArchiveBrowser browser = new ArchiveBrowser(home);
            File file = home.toFile();
            browser.scanArchive();

            long total = file.getTotalSpace();
            if (logger.isInfoEnabled())
                logger.info(String.format("%s: total space=%,d, available=%,d", home, total, file.getFreeSpace()));

            if (logger.isInfoEnabled())
                logger.info(String.format("%s: maxDiskUsage=%,d", home, diskUsage));

            // The division comes first: a total of 1,000,000 with quota 10 gives (1,000,000 / 100)
            // * 10 = 100,000. Quotas outside 1 to 99 keep the value given to setFreeSpaceSize.
            if (freeDiskSpaceQuota > 0 && freeDiskSpaceQuota < 100)
                freeDiskSpace = (total / 100L) * freeDiskSpaceQuota;
            if (logger.isInfoEnabled())
                logger.info(String.format("%s: minFreeDiskSpace=%,d", home, freeDiskSpace));

            while (! isInterrupted()) {
                long now = System.currentTimeMillis();

                if (fileLongevity > 0L) {
                    // Files older than the cutoff, which is now minus the longevity, are deleted.
                    browser.deleteFiles(now - fileLongevity);
                }

                if (diskUsage > 0L && browser.getArchiveSize() >= diskUsage) {
                    logger.warn(String.format("%s: archive size exceeded %,d", home, diskUsage));
                    // Asks the browser to free the overshoot: a size of 1,200 against a cap of
                    // 1,000 frees 200. Because the check uses >=, reaching the cap exactly leads
                    // to a request of zero.
                    browser.freeDiskSpace(browser.getArchiveSize() - diskUsage);
                }

                long freeSpace = file.getFreeSpace();
                if (freeSpace < freeDiskSpace) {
                    logger.warn(String.format("%s: free space is low: %,d", home, freeSpace));
                    // Asks for the shortfall: with a minimum of 100,000 and 40,000 free, it asks
                    // to free 60,000.
                    browser.freeDiskSpace(freeDiskSpace - freeSpace);
                }

                // An interrupt during this sleep ends the loop through InterruptedException. The
                // rescan after it refreshes the sizes that the next pass reads.
                sleep(BACKGRD_THREAD_SLEEP);
                browser.scanArchive();
                browser.deleteEmptyFolders();
            }
        }
        catch (InterruptedException e) {
            logger.info("{}: interrupted", home);
        }
        catch (Exception e) {
            logger.error("{}: terminated by error", home, e);
        }
    }

    final void setFileLongevity(long longevity) {
        // The argument is scaled by Archive.MS_PER_SEC to give the millisecond window that run
        // subtracts from the current time. Zero disables age-based deletion.
        fileLongevity = longevity * Archive.MS_PER_SEC;
    }

    final void setMaxDiskUsageBytes(long maxDiskUsage) {
        diskUsage = maxDiskUsage;
    }

    final void setFreeSpaceSize(long size) {
        freeDiskSpace = size;
    }

    final void setFreeSpaceQuota(int quota) {
        this.freeDiskSpaceQuota = quota;
    }
}
