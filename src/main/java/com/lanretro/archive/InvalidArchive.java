/*
 * IOException signalling bad archive content; only this package can create one.
 */
package com.lanretro.archive;

import java.io.IOException;

public class InvalidArchive extends IOException {

    private static final long serialVersionUID = 1L;

    InvalidArchive(String message) {
        super(message);
    }
}
