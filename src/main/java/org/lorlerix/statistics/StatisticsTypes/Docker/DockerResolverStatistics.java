/*
 * Builds this repository step's summary comment from its sub-statistics, counting each as an image
 * and summing system packages only over the DockerEntityStatistics among them.
 */
package org.lorlerix.statistics.StatisticsTypes.Docker;

import org.lorlerix.statistics.Statistics;

/**
 * The scan of a Docker repository; its sub-statistics are the images' ones.
 */
public class DockerResolverStatistics extends Statistics {

    public DockerResolverStatistics(String stepName, boolean isSubStatistics, boolean printToLog) {
        super(stepName, isSubStatistics, printToLog);
    }

    @Override
    public void createComments() {
        // Sub-statistics of another type still count as images but add no packages; e.g. two
        // images with 3 and 5 packages give "2 images, 8 system packages".
        int packages = getSubStatistics().stream().filter(DockerEntityStatistics.class::isInstance)
                .mapToInt(image -> ((DockerEntityStatistics) image).getSystemPackages()).sum();
        comments = getSubStatistics().size() + " images, " + packages + " system packages";
    }
}
