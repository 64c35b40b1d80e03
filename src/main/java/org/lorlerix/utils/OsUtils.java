package org.lorlerix.utils;

import java.io.File;

/**
 * Facts about the operating system the agent runs on.
 */
public final class OsUtils {

    public static final String SYS_FILE_SEPARATOR = File.separator;

    private OsUtils() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
