package org.lorlerix.modules;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * What a resolver found under one folder: its projects with their folders, the file patterns
 * that the file scan should now leave out, and the dependency type.
 */
public class ResolutionResult {
    private final Map<AgentProjectInfo, Path> resolvedProjects;
    private final Collection<String> excludes;
    private final DependencyType dependencyType;
    private final String topLevelFolder;

    public ResolutionResult(Map<AgentProjectInfo, Path> resolvedProjects, Collection<String> excludes,
                            DependencyType dependencyType, String topLevelFolder) {
        this.resolvedProjects = resolvedProjects;
        this.excludes = excludes;
        this.dependencyType = dependencyType;
        this.topLevelFolder = topLevelFolder;
    }

    /**
     * One project of the top-level folder that holds the given dependencies.
     */
    public ResolutionResult(List<DependencyInfo> dependencies, List<String> excludes, DependencyType dependencyType,
                            String topLevelFolder) {
        this(new HashMap<>(), excludes, dependencyType, topLevelFolder);
        AgentProjectInfo project = new AgentProjectInfo();
        project.setDependencies(dependencies);
        resolvedProjects.put(project, Paths.get(topLevelFolder));
    }

    public Map<AgentProjectInfo, Path> getResolvedProjects() {
        return resolvedProjects;
    }

    public Collection<String> getExcludes() {
        return excludes;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public String getTopLevelFolder() {
        return topLevelFolder;
    }
}
