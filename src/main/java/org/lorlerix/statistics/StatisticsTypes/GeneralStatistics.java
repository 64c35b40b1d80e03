package org.lorlerix.statistics.StatisticsTypes;

import org.lorlerix.statistics.Statistics;

/**
 * A top-level step of the run that has no comments of its own.
 */
public class GeneralStatistics extends Statistics {

    public GeneralStatistics(String stepName) {
        super(stepName, false, true);
    }

    @Override
    public void createComments() {
    }
}
