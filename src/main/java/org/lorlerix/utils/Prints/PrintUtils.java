package org.lorlerix.utils.Prints;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.statistics.Statistics;

/**
 * Layout helpers of the statistics printed in the log.
 */
public final class PrintUtils {

    private PrintUtils() {
    }

    public static String printSpaces(int count) {
        return StringUtils.repeat(" ", Math.max(count, 0));
    }

    /**
     * A banner line: a long run of ch, the title between short runs of ch, and a long run again,
     * each on its own line.
     */
    public static String getStatisticFirstLastSection(String title, int longSeparator, int shortSeparator, String ch) {
        String line = StringUtils.repeat(ch, longSeparator);
        String shortLine = StringUtils.repeat(ch, shortSeparator);
        return System.lineSeparator() + line + System.lineSeparator() + shortLine + " " + title + " " + shortLine
                + System.lineSeparator() + line;
    }

    /**
     * The time the statistics' stop watch has run so far.
     */
    public static long calculateStatisticsTime(Statistics statistics) {
        return statistics.getStopWatch().getTime();
    }
}
