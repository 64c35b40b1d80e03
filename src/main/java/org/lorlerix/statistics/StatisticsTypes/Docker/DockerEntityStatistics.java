package org.lorlerix.statistics.StatisticsTypes.Docker;

import org.lorlerix.statistics.Statistics;

/**
 * The scan of one Docker image, or of one layer of it: the system packages and files found.
 */
public class DockerEntityStatistics extends Statistics {

    private String coordinates = "";
    private int systemPackages;
    private int files;

    public DockerEntityStatistics(String stepName) {
        super(stepName, true, false);
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public int getSystemPackages() {
        return systemPackages;
    }

    public void setSystemPackages(int systemPackages) {
        this.systemPackages = systemPackages;
    }

    public void setFiles(int files) {
        this.files = files;
    }

    @Override
    public void createComments() {
        comments = coordinates + " " + systemPackages + " system packages, " + files + " files";
    }
}
