package com.lanretro.archive.idx;

/**
 * Implementation of the value index.
 */
public final class ValueIndex {

    /**
     * Written by ValueWriter and read by ValueReader.
     */
    public static final String FILE_EXT = ".vdx";

}
