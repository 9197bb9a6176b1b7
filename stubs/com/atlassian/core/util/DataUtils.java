// Stand-in for Atlassian core's DataUtils: names of backup files.
package com.atlassian.core.util;

public final class DataUtils {
    private DataUtils() {
    }

    /** The name with ".zip" added, unless it already ends so. */
    public static String getZipFilename(String filename) {
        return filename.toLowerCase().endsWith(".zip") ? filename : filename + ".zip";
    }
}
