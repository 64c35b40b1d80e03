package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;

/**
 * Turns the go_repository rules of a Bazel workspace into GO dependencies: the import path is the
 * artifact id, the version (or tag) the version, the commit the commit, and the rule's name, the
 * repository's folder under the external folder, the file name. Afterwards the dependencies are
 * arranged by the Go imports of the workspace and of the external folder.
 */
public class BazelGoParser extends AbstractBazelLanguage {

    private static final String GO_REPOSITORY = "go_repository";

    private final HashCalculator hashCalculator = new HashCalculator();
    private final BazelGoTransitiveDependencies transitiveDependencies = new BazelGoTransitiveDependencies();

    public BazelGoParser() {
        rules.add(GO_REPOSITORY);
    }

    @Override
    public List<DependencyInfo> parseBlock(RuleBlock goBlock, String workspaceFile) {
        Map<String, String> values = blockInfoToMap(goBlock, new String[] {"name", "importpath", "version", "tag", "commit"});
        String importPath = value(values, "importpath");
        if (importPath == null) {
            throw new IllegalArgumentException("no importpath");
        }
        String version = value(values, "version") != null ? value(values, "version") : value(values, "tag");
        String commit = value(values, "commit");
        // the owner part of the path, as for the Go resolver's dependencies
        String[] elements = importPath.split("/");
        DependencyInfo dependency = new DependencyInfo(elements.length > 2 ? elements[1] : elements[0], importPath, version);
        dependency.setCommit(commit);
        dependency.setFilename(value(values, "name"));
        dependency.setDependencyType(DependencyType.GO);
        dependency.setDependencyFile(workspaceFile);
        dependency.setSha1(hashCalculator.calculateSha1ByNameVersionAndType(importPath, version != null ? version : commit, DependencyType.GO));
        return Collections.singletonList(dependency);
    }

    private static String value(Map<String, String> values, String key) {
        return StringUtils.strip(values.get(key), "\",");
    }

    @Override
    public void dependencyResolutionPostParsing(String workspaceFile, List<DependencyInfo> dependencies, String externalDependenciesPath) {
        if (!dependencies.isEmpty()) {
            transitiveDependencies.resolveTransitiveGoDependencies(workspaceFile, dependencies, externalDependenciesPath);
        }
    }

    @Override
    public List<String> getExcludes() {
        return new LinkedList<>();
    }

    @Override
    public String getResolverName() {
        return "go";
    }

    @Override
    public void fetchSha1FromBinary(String[] binaryFiles, List<DependencyInfo> dependencies) {
        // Go repositories are sources: their checksums come from name and version
    }

    @Override
    public List<String> getIncludes(List<DependencyInfo> dependencies) {
        return new LinkedList<>();
    }
}
