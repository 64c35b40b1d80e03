/*
 * Times and reports one named step of a run. startStatisticLog starts a StopWatch, and
 * endStatisticLog stops it, records elapsed time and completion status and, for top-level
 * statistics that are not ScanOriginStatistics, appends the object to the SummaryStatistics
 * singleton and adds its time to the running total. Subclasses build the comments text in
 * createComments. toString lays out one table row with name, status, duration and comments in
 * fixed-width columns.
 */
package org.lorlerix.statistics;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.lorlerix.statistics.StatisticsTypes.ScanOriginStatistics;
import org.lorlerix.utils.Prints.PrintUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Abstract implementation of statistics object
 */
public abstract class Statistics implements Serializable {

    private final Logger logger = LoggerFactory.getLogger(Statistics.class);
    private static final long serialVersionUID = -5972838738131528661L;
    private static final String START = "Start: ";
    private static final String END = "End: ";
    private static final int NUM_OF_LONG_SEPARATOR = 72;
    private static final int NUM_OF_SHORT_SEPARATOR = 20;
    /**
     * Column where the completion status starts; step names are truncated so they end before it.
     */
    private static final int COMPLETION_STATUS_COLUMN = 55;
    public static final String DEFAULT_COMMENTS = "--------";
    // --------------------------- MEMBERS ----------------------------
    private StopWatch stopWatch;
    private String stepName;
    private CompletionStatus completionStatus;
    private boolean isSubStatistics;
    private boolean printToLog;
    private Collection<Statistics> subStatistics;
    /**
     * Zero means not yet recorded: endStatisticLog(CompletionStatus) fills it from the stop watch
     * only while it is zero, so a value set beforehand wins, and toString prints a placeholder for
     * zero.
     */
    private long elapsedTime;
    /**
     * Each tab counts as three characters when toString sizes the name and its margin.
     */
    private int numberOfTabs = 0;
    protected String comments;

    public abstract void createComments();
    // --------------------------- CONSTRUCTORS ---------------------------

    public Statistics(String stepName, boolean isSubStatistics, boolean printToLog) {
        this.stepName = stepName;
        this.isSubStatistics = isSubStatistics;
        this.comments = DEFAULT_COMMENTS;
        this.printToLog = printToLog;
        this.stopWatch = new StopWatch();
        this.subStatistics = new LinkedList<>();
    }

    // ------------------------ CANONICAL METHODS ------------------------
    @Override
    public String toString() {
        // Truncation overwrites stepName itself. With numberOfTabs 1 the longest name kept is 55 -
        // 3 - 3 = 49 characters.
        stepName = stepName.substring(0, Math.min(stepName.length(), COMPLETION_STATUS_COLUMN - 3 - "   ".length() * numberOfTabs ));
        // For a 10-character name at one tab, 55 - 10 - 3 = 42, and 40 spaces are printed after
        // the name.
        int stepMargin = COMPLETION_STATUS_COLUMN - stepName.length() - "   ".length() * numberOfTabs;
        // A recorded duration is formatted as HH:mm:ss.SS; zero shows the dash placeholder padded
        // by two spaces on each side.
        String elapsedTime = getElapsedTime() != 0 ? DurationFormatUtils.formatDuration(getElapsedTime(), "HH:mm:ss.SS") :
                PrintUtils.printSpaces(2) + DEFAULT_COMMENTS + PrintUtils.printSpaces(2);
       // completionStatus must already be set, by endStatisticLog or the setter, or this call
       // throws a NullPointerException; the status and its padding together take 27 characters.
       return stepName + PrintUtils.printSpaces(stepMargin - 2) + completionStatus.toString() +
                PrintUtils.printSpaces(15 + 12 - completionStatus.toString().length()) + elapsedTime + PrintUtils.printSpaces(15) + comments;
    }


    // -------------------------- GETTERS AND SETTERS --------------------------

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    public void setStopWatch(StopWatch stopWatch) {
        this.stopWatch = stopWatch;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepName() {
        return stepName;
    }

    public CompletionStatus getCompletionStatus() {
        return completionStatus;
    }

    public void setCompletionStatus(CompletionStatus completionStatus) {
        this.completionStatus = completionStatus;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getComments() {
        return comments;
    }

    public boolean isSubStatistics() {
        return isSubStatistics;
    }

    public void setSubStatistics(boolean subStatistics) {
        isSubStatistics = subStatistics;
    }

    public boolean isPrintToLog() {
        return printToLog;
    }

    public void setPrintToLog(boolean printToLog) {
        this.printToLog = printToLog;
    }

    public Collection<Statistics> getSubStatistics() {
        return subStatistics;
    }

    public void addSubStatistics(Statistics statistics) {
        this.subStatistics.add(statistics);
    }
    public void setSubStatistics(Collection<Statistics> subStatistics) {
        this.subStatistics = subStatistics;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    // -------------------------- OTHER METHODS --------------------------

    public void startStatisticLog() {
        // Must run before endStatisticLog(CompletionStatus), which stops this watch; commons-lang
        // StopWatch rejects a second start without a reset.
        stopWatch.start();
        if (printToLog) {
            logger.info(PrintUtils.getStatisticFirstLastSection(START + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));
        }
    }

    /**
     * Logs the start banner regardless of printToLog and without starting the stop watch.
     */
    public void printStatisticLogStartMessage() {
        logger.info(PrintUtils.getStatisticFirstLastSection(START + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));
    }
    public void endStatisticLog(CompletionStatus completionStatus) {

        stopWatch.stop();
        if (this.elapsedTime == 0) {
            this.elapsedTime = stopWatch.getTime();
        }
        this.completionStatus = completionStatus;
        if (printToLog) {
            logger.info(PrintUtils.getStatisticFirstLastSection(END + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));
        }
        // Sub-statistics and ScanOriginStatistics are kept out of the summary list and its total.
        if (!isSubStatistics && !(this instanceof ScanOriginStatistics)) {
            SummaryStatistics.getInstance().getStatisticsList().add(this);
            long totalElapsedTime = SummaryStatistics.getInstance().getTotalElapsedTime();
            totalElapsedTime += this.getElapsedTime();
            SummaryStatistics.getInstance().setTotalElapsedTime(totalElapsedTime);
        }
    }

    /**
     * For steps timed elsewhere: the stop watch is not touched, and the given elapsedTime is
     * stored and added to the summary only for top-level, non-ScanOriginStatistics objects; other
     * objects keep their previous elapsed time.
     */
    public void endStatisticLog(CompletionStatus completionStatus, long elapsedTime) {
        this.completionStatus = completionStatus;
        if (printToLog) {
            logger.info(PrintUtils.getStatisticFirstLastSection(END + stepName, NUM_OF_LONG_SEPARATOR, NUM_OF_SHORT_SEPARATOR, "-"));
        }
        if (!isSubStatistics && !(this instanceof ScanOriginStatistics)) {
            this.elapsedTime = elapsedTime;
            SummaryStatistics.getInstance().getStatisticsList().add(this);
            long totalElapsedTime = SummaryStatistics.getInstance().getTotalElapsedTime();
            totalElapsedTime += elapsedTime;
            SummaryStatistics.getInstance().setTotalElapsedTime(totalElapsedTime);
        }
    }
    /**
     * @param numberOfTabs is the number of tabs to add for
     * the spacing of the current statistics object name*/
    public void setNumberOfTabs(int numberOfTabs) {
        // Only toString reads this value, to shorten the name and its margin by three characters
        // per tab.
        this.numberOfTabs = numberOfTabs;
    }
}
