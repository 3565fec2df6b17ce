/*
 * Callback interface that receives an archive's path when it is created and when it is closed.
 */
package com.lanretro.archive;

import java.nio.file.Path;
import java.util.EventListener;

public interface ArchiveListener extends EventListener {
    void archiveCreated(Path path);
    void archiveClosed(Path path);
}
