package org.lorlerix.statistics.StatisticsTypes;

import org.lorlerix.statistics.Statistics;

/**
 * The step of one scan origin; its inner steps, not itself, go into the summary.
 */
public class ScanOriginStatistics extends Statistics {

    public ScanOriginStatistics(String stepName, boolean isSubStatistics, boolean printToLog) {
        super(stepName, isSubStatistics, printToLog);
    }

    @Override
    public void createComments() {
    }
}
