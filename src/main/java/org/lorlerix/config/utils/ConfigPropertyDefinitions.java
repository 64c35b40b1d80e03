/*
 * Defines, for each value type, a fixed list of setting definitions (name, default and splitter),
 * plus two name lists that act on groups of resolver switches. Each instance builds its own lists
 * from constants, and every getter returns that same list object. Arrays.asList makes the lists
 * fixed-size, so elements can be replaced with set but not added or removed.
 */
package org.lorlerix.config.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lorlerix.agent.utils.downloader.JavaDownloader;
import org.lorlerix.utils.ExtensionUtils;

/**
 * The catalogue of the settings the agent reads, by type, with their defaults. Array values are
 * split on commas, semicolons and white space, list values on commas.
 */
public class ConfigPropertyDefinitions {

    /**
     * Splits on runs of commas, semicolons and whitespace, so "a.jar; b.war,,c" gives "a.jar",
     * "b.war", "c". Per String.split, a leading delimiter leaves an empty first element (" a"
     * gives "", "a"), and trailing empty elements are dropped.
     */
    private static final String ARRAY_DELIMITER = "[,;\\s]+";
    /**
     * Splits only on commas and trims the spaces around them, so spaces inside an item stay: "a b
     * , c" gives "a b" and "c".
     */
    private static final String LIST_DELIMITER = "\\s*,\\s*";

    /**
     * proxy.port defaults to null, so there is no port unless one is given.
     */
    private final List<PropertyDefinition<Integer>> integerTypes = Arrays.asList(
            new PropertyDefinition<>("archiveExtractionDepth", 2),
            new PropertyDefinition<>("proxy.port", null));

    /**
     * Most switches default to false. The exceptions, which default to true, are docker.deleteTar,
     * resolveAllDependencies, each *.resolveDependencies switch, printCliErrors and
     * followSymbolicLinks.
     */
    private final List<PropertyDefinition<Boolean>> booleanTypes = Arrays.asList(
            new PropertyDefinition<>("cmd.no.config", false),
            new PropertyDefinition<>("offline", false),
            new PropertyDefinition<>("docker.scanImages", false),
            new PropertyDefinition<>("docker.scanContainers", false),
            new PropertyDefinition<>("docker.tarImages", false),
            new PropertyDefinition<>("docker.scanTarFiles", false),
            new PropertyDefinition<>("docker.deleteTar", true),
            new PropertyDefinition<>("projectPerFolder", false),
            new PropertyDefinition<>("resolveAllDependencies", true),
            new PropertyDefinition<>("maven.resolveDependencies", true),
            new PropertyDefinition<>("maven.aggregateModules", false),
            new PropertyDefinition<>("maven.projectNameFromDependencyFile", false),
            new PropertyDefinition<>("gradle.resolveDependencies", true),
            new PropertyDefinition<>("gradle.aggregateModules", false),
            new PropertyDefinition<>("npm.projectNameFromDependencyFile", false),
            new PropertyDefinition<>("printCliErrors", true),
            new PropertyDefinition<>("enableImpactAnalysis", false),
            new PropertyDefinition<>("euaRefactored", false),
            new PropertyDefinition<>("overrideExistingSetup", false),
            new PropertyDefinition<>("serverless.scanFunctions", false),
            new PropertyDefinition<>("scanPackageManager", false),
            new PropertyDefinition<>("dependenciesOnly", false),
            new PropertyDefinition<>("ignoreSourceFiles", false),
            new PropertyDefinition<>("followSymbolicLinks", true),
            new PropertyDefinition<>("nuget.resolveDependencies", true),
            new PropertyDefinition<>("haskell.resolveDependencies", true),
            new PropertyDefinition<>("haskell.runPreStep", false),
            new PropertyDefinition<>("haskell.ignoreSourceFiles", false),
            new PropertyDefinition<>("haskell.ignorePreStepErrors", false),
            new PropertyDefinition<>("go.resolveDependencies", true),
            new PropertyDefinition<>("go.collectDependenciesAtRuntime", false),
            new PropertyDefinition<>("go.ignoreSourceFiles", false),
            new PropertyDefinition<>("go.detailedHierarchyTree", false),
            new PropertyDefinition<>("artifactory.enableScan", false),
            new PropertyDefinition<>("bazel.resolveDependencies", true),
            new PropertyDefinition<>("bazel.runPreStep", false));

    /**
     * The includes default is a clone, so each instance owns its array and writing to it leaves
     * ExtensionUtils.INCLUDES untouched. The two analyzeMultiModule entries default to null, while
     * the others default to an empty or single-entry array.
     */
    private final List<PropertyDefinition<String[]>> arrayTypes = Arrays.asList(
            new PropertyDefinition<>("includes", ExtensionUtils.INCLUDES.clone(), ARRAY_DELIMITER),
            new PropertyDefinition<>("projectPerFolderIncludes", new String[] {"*"}, ARRAY_DELIMITER),
            new PropertyDefinition<>("python.requirementsFileIncludes", new String[] {"requirements.txt"}, ARRAY_DELIMITER),
            new PropertyDefinition<>("analyzeMultiModulePackageManagers", null, ARRAY_DELIMITER),
            new PropertyDefinition<>("analyzeMultiModuleExclusions", null, ARRAY_DELIMITER),
            new PropertyDefinition<>("archiveIncludes", new String[0], ARRAY_DELIMITER),
            new PropertyDefinition<>("archiveExcludes", new String[0], ARRAY_DELIMITER),
            new PropertyDefinition<>("artifactory.repoKeys", new String[0], ARRAY_DELIMITER));

    /**
     * Uses the raw List type, so element types are not checked. Each definition gets a new empty
     * ArrayList per instance, so the defaults are not shared between instances.
     */
    private final List<PropertyDefinition<List>> listTypes = Arrays.asList(
            new PropertyDefinition<>("keepTempFolders", new ArrayList<String>(), LIST_DELIMITER),
            new PropertyDefinition<>("cmd.d.scan.target", new ArrayList<String>(), LIST_DELIMITER),
            new PropertyDefinition<>("cmd.offline.request.files", new ArrayList<String>(), LIST_DELIMITER),
            new PropertyDefinition<>("artifactory.includes", new ArrayList<String>(), LIST_DELIMITER),
            new PropertyDefinition<>("artifactory.excludes", new ArrayList<String>(), LIST_DELIMITER));

    /**
     * Every string defaults to null except offline.requestFile and maven.centralUrl.
     */
    private final List<PropertyDefinition<String>> stringTypes = Arrays.asList(
            new PropertyDefinition<>("configFilePath", null),
            new PropertyDefinition<>("apiKey", null),
            new PropertyDefinition<>("userKey", null),
            new PropertyDefinition<>("productToken", null),
            new PropertyDefinition<>("productName", null),
            new PropertyDefinition<>("productVersion", null),
            new PropertyDefinition<>("projectToken", null),
            new PropertyDefinition<>("projectName", null),
            new PropertyDefinition<>("projectVersion", null),
            new PropertyDefinition<>("failErrorLevel", null),
            new PropertyDefinition<>("scanComment", null),
            new PropertyDefinition<>("wss.url", null),
            new PropertyDefinition<>("iaLanguage", null),
            new PropertyDefinition<>("analyzeMultiModule", null),
            new PropertyDefinition<>("euaOffline", null),
            new PropertyDefinition<>("logContext", null),
            new PropertyDefinition<>("xPaths", null),
            new PropertyDefinition<>("d", null),
            new PropertyDefinition<>("scm.url", null),
            new PropertyDefinition<>("cmd.file.list.path", null),
            new PropertyDefinition<>("proxy.host", null),
            new PropertyDefinition<>("proxy.user", null),
            new PropertyDefinition<>("proxy.pass", null),
            new PropertyDefinition<>("offline.requestFile", "update-request.json"),
            new PropertyDefinition<>("maven.centralUrl", JavaDownloader.MAVEN_CENTRAL_WITH_FILE_PATH),
            new PropertyDefinition<>("go.dependencyManager", null),
            new PropertyDefinition<>("artifactory.url", null),
            new PropertyDefinition<>("artifactory.userName", null),
            new PropertyDefinition<>("artifactory.userPassword", null),
            new PropertyDefinition<>("artifactory.accessToken", null),
            new PropertyDefinition<>("bazel.targets", null));

    /**
     * The switches of the dependency resolvers; resolveAllDependencies=false turns off the ones
     * that are not set.
     */
    private final List<String> enableResolutionFlags = Arrays.asList(
            "maven.resolveDependencies", "gradle.resolveDependencies", "nuget.resolveDependencies",
            "haskell.resolveDependencies", "go.resolveDependencies", "bazel.resolveDependencies");

    /**
     * The per-resolver switches that ignoreSourceFiles=true turns on.
     */
    private final List<String> ignoreSourceFilesFlags = Arrays.asList("haskell.ignoreSourceFiles", "go.ignoreSourceFiles");

    /**
     * Returns the internal list itself, not a copy; the same holds for the other getters.
     */
    public List<PropertyDefinition<Integer>> getIntegerTypesList() {
        return integerTypes;
    }

    public List<PropertyDefinition<Boolean>> getBooleanTypesList() {
        return booleanTypes;
    }

    public List<PropertyDefinition<String[]>> getArrayTypesList() {
        return arrayTypes;
    }

    public List<PropertyDefinition<List>> getListTypesList() {
        return listTypes;
    }

    public List<PropertyDefinition<String>> getStringTypesList() {
        return stringTypes;
    }

    /**
     * Typed as Iterable, so through this getter callers can only loop over the names without a
     * cast.
     */
    public Iterable<String> getEnableResolutionFlags() {
        return enableResolutionFlags;
    }

    public Iterable<String> getIgnoreSourceFilesFlags() {
        return ignoreSourceFilesFlags;
    }
}
