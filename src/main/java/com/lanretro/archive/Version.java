package com.lanretro.archive;

/**
 * The version message.
 */
public final class Version {
    private Version() {
    }

    //the major release number.
    private static final int major = 4;

    //the minor release number.
    private static final int minor = 3;

    //the patch build number.
    private static final int patch = 16;

    /**
     * Checks if the major version of the given archive version is current.
     *
     * @param version the archive version with major in the high 16 bits and minor in the low 16 bits.
     * @return true if valid version and false if it is in the future.
     */
    public static final boolean isValid(int version) {
        // Only the major part is compared and the minor part is ignored. Example: 0x00040007 is
        // valid and 0x00050000 is not.
        return (version >> 16) <= major;
    }

    /**
     * The archive software version.
     */
    public static final String version = String.format("v%d.%d.%d", major, minor, patch);

    /**
     * The archive software title.
     */
    public static final String title = "Symantec Archive";

    /**
     * The archive copyright message.
     */
    public static final String copyright = "Copyright (c) 2020 Broadcom. All Rights Reserved. The term \"Broadcom\" refers to Broadcom Inc. and/or its subsidiaries.";
    
    /**
     * The archive version number as major.minor
     */
    public static final int number = (major << 16) + minor;

}
