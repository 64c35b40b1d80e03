package org.lorlerix.agent.dependency.resolver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;

/**
 * A package manager's resolver: it names the files that describe a project's dependencies (its
 * bom files) and turns the ones found under a folder into projects. DependencyResolutionService
 * finds the bom files and calls resolveDependencies.
 */
public abstract class AbstractDependencyResolver {

    /**
     * Build output and package folders, whose files are not the project's own.
     */
    private static final List<String> TARGET_FOLDERS = Arrays.asList(
            "node_modules", "target", "build", "bin", "obj", "dist", "dist-newstyle", ".git");

    protected FailErrorLevelHandler failErrorLevelHandler = FailErrorLevelHandler.getInstance();

    public abstract String getDependencyTypeName();

    /**
     * PathMatcher patterns ("regex:..." or "glob:...") or ant-style globs of the bom files.
     */
    public abstract String[] getBomPattern();

    public abstract String[] getValidateCommandParams();

    public abstract Collection<String> getRecommendationIncludes();

    /**
     * Writes the settings this resolver recommends for the given files into params.
     */
    public abstract void recommendationHandler(Set<String> files, Map<String, Object> params);

    protected abstract ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles);

    public abstract boolean isEuaSupported();

    public abstract Set<String> getEuaExtensions();

    public abstract boolean checkEuaPreConditionFailures();

    public abstract ViaLanguage euaLanguage();

    protected abstract Collection<String> getLanguageExcludes();

    public abstract Collection<String> getManifestFiles();

    public abstract Collection<String> getSourceFileExtensions();

    protected abstract DependencyType getDependencyType();

    public abstract Collection<String> getExcludes();

    /**
     * Whether the path lies in a build output or package folder.
     */
    protected boolean isExcludedTargetFolder(String path) {
        Path parent = Paths.get(path).getParent();
        if (parent == null) {
            return false;
        }
        for (Path folder : parent) {
            if (TARGET_FOLDERS.contains(folder.toString())) {
                return true;
            }
        }
        return false;
    }
}
