// Stand-in for the vendor's agent API library (not available): one resolved dependency, possibly with children.
package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

/**
 * Plain data holder that survives both Java serialization and a Gson round trip. Equality is by
 * the identifying fields (coordinates, checksums, commit, type, file location); children, scope
 * and analysis results are left out, so a dependency keeps its hash while those change.
 */
public class DependencyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupId;
    private String artifactId;
    private String version;
    private String filename;
    private String systemPath;
    private String commit;
    private String sha1;
    private String additionalSha1;
    private String dependencyFile;
    private String languageVersion;
    private String scope;
    private DependencyType dependencyType;
    private Map<ChecksumType, String> checksums = new HashMap<>();
    private Map<String, String> dependencyModulesToPaths = new HashMap<>();
    private Collection<DependencyInfo> children = new ArrayList<>();
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

    public DependencyInfo() {
    }

    public DependencyInfo(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    /** The name the effective usage analysis knows the library by: its artifact id. */
    public String getEuaArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    public String getDependencyFile() {
        return dependencyFile;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }

    public void setLanguageVersion(String languageVersion) {
        this.languageVersion = languageVersion;
    }

    public String getScope() {
        return scope;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    /** Mutable and never null. */
    public Map<ChecksumType, String> getChecksums() {
        if (checksums == null) {
            checksums = new HashMap<>();
        }
        return checksums;
    }

    /** Keeps a copy of the given map. */
    public void setChecksums(Map<ChecksumType, String> checksums) {
        this.checksums = checksums == null ? new HashMap<>() : new HashMap<>(checksums);
    }

    public void addChecksum(ChecksumType type, String value) {
        getChecksums().put(type, value);
    }

    /** Module names mapped to their paths on disk; mutable and never null. */
    public Map<String, String> getDependencyModulesToPaths() {
        if (dependencyModulesToPaths == null) {
            dependencyModulesToPaths = new HashMap<>();
        }
        return dependencyModulesToPaths;
    }

    /** Mutable and never null. */
    public Collection<DependencyInfo> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
        return children;
    }

    /** Keeps a mutable copy of the given collection. */
    public void setChildren(Collection<DependencyInfo> children) {
        this.children = children == null ? new ArrayList<>() : new ArrayList<>(children);
    }

    public VulnerabilityAnalysisResult getVulnerabilityAnalysisResult() {
        return vulnerabilityAnalysisResult;
    }

    public void setVulnerabilityAnalysisResult(VulnerabilityAnalysisResult vulnerabilityAnalysisResult) {
        this.vulnerabilityAnalysisResult = vulnerabilityAnalysisResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DependencyInfo other = (DependencyInfo) o;
        return Objects.equals(groupId, other.groupId)
                && Objects.equals(artifactId, other.artifactId)
                && Objects.equals(version, other.version)
                && Objects.equals(sha1, other.sha1)
                && Objects.equals(additionalSha1, other.additionalSha1)
                && Objects.equals(commit, other.commit)
                && dependencyType == other.dependencyType
                && Objects.equals(systemPath, other.systemPath)
                && Objects.equals(filename, other.filename);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version, sha1, additionalSha1, commit, dependencyType,
                systemPath, filename);
    }
}
