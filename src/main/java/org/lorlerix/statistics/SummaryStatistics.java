/*
 * Keeps one shared list of finished top-level Statistics and the run's total time. Callers add
 * steps to the list and set the time; toString then has each step build its comments and renders a
 * fixed-width table: a header, one row per step in list order, and a closing row with the total
 * time.
 */
package org.lorlerix.statistics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.lorlerix.utils.Prints.PrintUtils;

/**
 * The top-level steps of the run, collected as they end, and their total time. toString renders
 * the summary table.
 */
public final class SummaryStatistics {

    private static final SummaryStatistics INSTANCE = new SummaryStatistics();

    /**
     * A CopyOnWriteArrayList lets steps be added while toString iterates; the loop runs over a
     * snapshot of the list taken when it starts, so a step added meanwhile shows up only in the
     * next rendering.
     */
    private final List<Statistics> statisticsList = new CopyOnWriteArrayList<>();
    private long totalElapsedTime;

    private SummaryStatistics() {
    }

    public static SummaryStatistics getInstance() {
        return INSTANCE;
    }

    public List<Statistics> getStatisticsList() {
        return statisticsList;
    }

    public long getTotalElapsedTime() {
        return totalElapsedTime;
    }

    public void setTotalElapsedTime(long totalElapsedTime) {
        this.totalElapsedTime = totalElapsedTime;
    }

    @Override
    public String toString() {
        String line = StringUtils.repeat("=", 120);
        StringBuilder table = new StringBuilder(System.lineSeparator()).append(line).append(System.lineSeparator())
                .append("Step").append(PrintUtils.printSpaces(49)).append("Completion Status")
                .append(PrintUtils.printSpaces(10)).append("Elapsed").append(PrintUtils.printSpaces(19))
                .append("Comments").append(System.lineSeparator()).append(line).append(System.lineSeparator());
        for (Statistics statistics : statisticsList) {
            // Comments are built just before each row is appended, so a row reflects the step's
            // state at rendering time, and each toString call builds them again.
            statistics.createComments();
            table.append(statistics).append(System.lineSeparator());
        }
        // The total time is handed to formatDuration as milliseconds and shown as hours, minutes,
        // seconds and a fraction of a second, below a separator line.
        return table.append(line).append(System.lineSeparator()).append("Elapsed running time:")
                .append(PrintUtils.printSpaces(59))
                .append(DurationFormatUtils.formatDuration(totalElapsedTime, "HH:mm:ss.SS")).append(System.lineSeparator())
                .append(line).toString();
    }
}
