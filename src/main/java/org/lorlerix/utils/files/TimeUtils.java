package org.lorlerix.utils.files;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps in file names.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The prefix, the current time (yyyyMMddHHmmssSSS) and the suffix, e.g. vendor_20240101120000000.conf.
     */
    public static String getFileNameWithTimeStamp(String prefix, String suffix) {
        return prefix + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + suffix;
    }
}
