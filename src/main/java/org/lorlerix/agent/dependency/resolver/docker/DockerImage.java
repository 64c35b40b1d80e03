/*
 * Holds an image's name, tag and id, and creates its statistics entry labelled "name:tag". Callers
 * append layer statistics to the list exposed by getSubStatistics.
 */
package org.lorlerix.agent.dependency.resolver.docker;

import java.util.Collection;
import java.util.LinkedList;

import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerEntityStatistics;

/**
 * A Docker image by name, tag and id (its config digest), with the statistics of its scan and of
 * its layers.
 */
public class DockerImage {
    private final String imageName;
    private final String tag;
    private final String id;
    private final DockerEntityStatistics statistics;
    /**
     * A mutable list handed out by its getter. DockerImageSystemPackagesManager adds one entry per
     * layer scanned.
     */
    private final Collection<Statistics> subStatistics = new LinkedList<>();

    public DockerImage(String imageName, String tag, String id) {
        this.imageName = imageName;
        this.tag = tag;
        this.id = id;
        // For example, name ubuntu and tag 22.04 give the label "ubuntu:22.04".
        this.statistics = new DockerEntityStatistics(imageName + ":" + tag);
    }

    public String getImageName() {
        return imageName;
    }

    public String getTag() {
        return tag;
    }

    public String getId() {
        return id;
    }

    public DockerEntityStatistics getStatistics() {
        return statistics;
    }

    public Collection<Statistics> getSubStatistics() {
        return subStatistics;
    }
}
