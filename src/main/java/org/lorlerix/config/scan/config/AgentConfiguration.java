/*
 * Reads each agent setting by its key once, in the constructor, into final fields, and the getters
 * hand those fields back unchanged. This code copies no array or list, so a getter returns the
 * same object that was stored in the map.
 */
package org.lorlerix.config.scan.config;

import java.util.List;
import java.util.Map;

/**
 * Wraps the agent's scan settings of the merged configuration: the file and archive patterns, and
 * the Artifactory server to scan.
 */
public class AgentConfiguration {
    private final String[] includes;
    private final String[] archiveIncludes;
    private final String[] archiveExcludes;
    private final boolean artifactoryEnableScan;
    private final String artifactoryUrl;
    private final String artifactoryUserName;
    private final String artifactoryUserPassword;
    private final String artifactoryAccessToken;
    private final String[] artifactoryRepoKeys;
    private final List<String> artifactoryIncludes;
    private final List<String> artifactoryExcludes;

    /**
     * A key that is absent gives null for the object fields. A value of the wrong type makes the
     * cast throw ClassCastException here, at construction.
     */
    public AgentConfiguration(Map<String, Object> config) {
        includes = (String[]) config.get("includes");
        archiveIncludes = (String[]) config.get("archiveIncludes");
        archiveExcludes = (String[]) config.get("archiveExcludes");
        // Boolean.TRUE.equals gives false for a missing key or a non-Boolean value; a String
        // "true" also gives false.
        artifactoryEnableScan = Boolean.TRUE.equals(config.get("artifactory.enableScan"));
        artifactoryUrl = (String) config.get("artifactory.url");
        artifactoryUserName = (String) config.get("artifactory.userName");
        artifactoryUserPassword = (String) config.get("artifactory.userPassword");
        artifactoryAccessToken = (String) config.get("artifactory.accessToken");
        artifactoryRepoKeys = (String[]) config.get("artifactory.repoKeys");
        // These casts are unchecked, so the element types are not verified until the elements are
        // read.
        artifactoryIncludes = (List<String>) config.get("artifactory.includes");
        artifactoryExcludes = (List<String>) config.get("artifactory.excludes");
    }

    /**
     * Null when "includes" is absent from the map; ArtifactoryRepositoryScanner streams this array
     * directly.
     */
    public String[] getIncludes() {
        return includes;
    }

    public String[] getArchiveIncludes() {
        return archiveIncludes;
    }

    public String[] getArchiveExcludes() {
        return archiveExcludes;
    }

    public boolean isArtifactoryEnableScan() {
        return artifactoryEnableScan;
    }

    public String getArtifactoryUrl() {
        return artifactoryUrl;
    }

    public String getArtifactoryUserName() {
        return artifactoryUserName;
    }

    public String getArtifactoryUserPassword() {
        return artifactoryUserPassword;
    }

    public String getArtifactoryAccessToken() {
        return artifactoryAccessToken;
    }

    public String[] getArtifactoryRepoKeys() {
        return artifactoryRepoKeys;
    }

    public List<String> getArtifactoryIncludes() {
        return artifactoryIncludes;
    }

    public List<String> getArtifactoryExcludes() {
        return artifactoryExcludes;
    }
}
