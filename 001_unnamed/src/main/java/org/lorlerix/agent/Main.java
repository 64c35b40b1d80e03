package org.lorlerix.agent;

import java.util.List;

import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.statistics.SummaryStatistics;
import org.lorlerix.utils.StatusCode;

/**
 * The program's start: reads the configuration, reports its errors, and prints the summary.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args).getValue());
    }

    public static StatusCode run(String[] args) {
        long start = System.currentTimeMillis();
        FSAConfigurationManager config = new FSAConfigurationManager(args);
        config.printStatisticsStartMessage();
        config.setElapsedTime(System.currentTimeMillis() - start);

        List<String> errors = config.getErrors();
        if (!errors.isEmpty()) {
            errors.forEach(error -> System.err.println("Error: " + error));
            return StatusCode.ERROR;
        }
        System.out.println(SummaryStatistics.getInstance());
        return StatusCode.SUCCESS;
    }
}
