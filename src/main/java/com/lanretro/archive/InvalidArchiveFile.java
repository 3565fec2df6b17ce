/*
 * IOException for an archive file judged invalid; it can be created from anywhere.
 */
package com.lanretro.archive;

import java.io.IOException;

public class InvalidArchiveFile extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidArchiveFile(String message) {
        super(message);
    }
}
