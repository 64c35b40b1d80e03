/*
 * Resolves Haskell dependencies for projects with .cabal manifests by first running `cabal
 * --version` and then picking one of two collection paths. For versions starting with 1 or 2 the
 * sandbox path runs an optional batch pre-step, checks each manifest directory for a sandbox, and
 * gathers a package list plus a dependency graph per manifest; any other version takes the
 * nix-style path, which reads a parsed plan per manifest. Both paths feed the same recursive
 * builder, which clones each dependency and attaches children looked up by key, skipping keys
 * already placed in the current tree. The detected version is cached in an instance field, so the
 * CLI is queried at most once successfully per resolver instance.
 */
package org.lorlerix.agent.dependency.resolver.haskell;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.haskell.collector.AbstractCabalDependencyCollector;
import org.lorlerix.agent.dependency.resolver.haskell.collector.DependencyCollectorCabalV1;
import org.lorlerix.agent.dependency.resolver.haskell.collector.DependencyCollectorCabalV3;
import org.lorlerix.agent.dependency.resolver.haskell.collector.enums.CabalVersion;
import org.lorlerix.agent.dependency.resolver.haskell.model.plan.PlanJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The enable flag named here is the same key that recommendationHandler sets when it finds a
 * .cabal file.
 */
@EnableRecommendation(prefix = "cabal")
@EnableDependencyResolver(enableFlags = {"haskell.resolveDependencies"})
public class CabalDependencyResolver extends AbstractDependencyResolver {

    /* --- Private static members --- */

    private static final Logger logger = LoggerFactory.getLogger(CabalDependencyResolver.class);
    // Used by sandboxExists only when the directory does not already end with a slash or
    // backslash.
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String CABAL_INSTALL_VERSION = "cabal-install version";

    /* --- Private instance members --- */

    private final boolean runPreStep;
    // When true, the .hs and .lhs extensions are handed back as excludes in the ResolutionResult.
    private final boolean ignoreSourceFiles;
    // When true, pre-step errors are only logged and scanning goes on as if the pre-step had
    // succeeded.
    private final boolean ignorePreStepErrors;
    private DependencyCollectorCabalV1 collectorV1;
    private DependencyCollectorCabalV3 collectorV3;
    // Stays null until identifyCabalVersion finds the marker line; if it is still null,
    // resolveDependencies returns an empty dependency list.
    private CabalVersion selectedVersion = null;

    /* --- Constructor --- */

    @Deprecated
    public CabalDependencyResolver(boolean runPreStep, boolean ignoreSourceFiles, boolean ignorePreStepErrors) {
        // This constructor has both collectors follow symbolic links, since it passes true instead
        // of a configured value.
        this.runPreStep = runPreStep;
        this.ignoreSourceFiles = ignoreSourceFiles;
        this.ignorePreStepErrors = ignorePreStepErrors;
        this.failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        this.collectorV1 = new DependencyCollectorCabalV1(true);
        this.collectorV3 = new DependencyCollectorCabalV3((true));
    }

    public CabalDependencyResolver(Map<String, Object> properties) {
        // Each value is unboxed from a cast, so all four keys must be present and hold Boolean
        // values, otherwise construction throws a NullPointerException or ClassCastException.
        this.runPreStep = (Boolean) properties.get("haskell.runPreStep");
        this.ignoreSourceFiles = (Boolean) properties.get("haskell.ignoreSourceFiles");
        this.ignorePreStepErrors = (Boolean) properties.get("haskell.ignorePreStepErrors");
        boolean followSymLinks = (Boolean) properties.get("followSymbolicLinks");
        this.failErrorLevelHandler = FailErrorLevelHandler.getInstance();
        this.collectorV1 = new DependencyCollectorCabalV1(followSymLinks);
        this.collectorV3 = new DependencyCollectorCabalV3(followSymLinks);
    }

    // Defaults: no pre-step, source files excluded, pre-step errors not ignored, symbolic links
    // followed.
    public CabalDependencyResolver() {
        this(false, true, false);
    }

    /* --- Overridden methods --- */

    @Override
    public String[] getValidateCommandParams() {
        return new String[] {"cabal", "--version"};
    }

    @Override
    public Collection<String> getExcludes() {
        return new LinkedList<>();
    }

    @Override
    protected DependencyType getDependencyType() {
        return DependencyType.CABAL;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.CABAL.name();
    }

    @Override
    public String[] getBomPattern() {
        // Glob used to find manifest (bom) files, matching getManifestFiles, which gives only the
        // extension.
        return new String[] {"**/*.cabal"};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList(".cabal");
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        // haskell has no language excludes
        return new LinkedList<>();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        // Returned as excludes by resolveDependencies when ignoreSourceFiles is set.
        return Arrays.asList(new String[] {".hs", ".lhs"});
    }

    @Override
    public ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        // Starts empty so that an undetected or unmatched version still yields a valid result
        // carrying the excludes.
        List<DependencyInfo> dependencyInfoList = new LinkedList<>();

        // Sets selectedVersion as a side effect and runs the CLI only while the field is still
        // null.
        identifyCabalVersion(topLevelFolder);

        if (null != selectedVersion) {
            if (CabalVersion.SANDBOX == selectedVersion) {
                dependencyInfoList = resolveDependenciesV1(projectFolder, bomFiles);

            } else if (CabalVersion.NIX_STYLE == selectedVersion) {
                dependencyInfoList = resolveDependenciesV3(bomFiles);
            }
        }

        // Excludes are computed independently of whether resolution succeeded.
        List<String> excludes = new LinkedList<>();
        if (ignoreSourceFiles) {
            excludes.addAll(getSourceFileExtensions());
        }

        return new ResolutionResult(dependencyInfoList, excludes, getDependencyType(), topLevelFolder);
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // Stops at the first .cabal file outside excluded target folders; putIfAbsent keeps any
        // value already present for the flag.
        for (String filePath : filesSet) {
            if (!isExcludedTargetFolder(filePath) && filePath.endsWith(".cabal")) {
                params.putIfAbsent("haskell.resolveDependencies", true);
                logger.info("{} file/folder detected", ".cabal");
                break; // no need to keep searching for more
            }
        }
    }

    /* --- Private methods --- */

    private List<DependencyInfo> resolveDependenciesV1(String projectFolder, Set<String> bomFiles){
        // Defaults to true so that resolution proceeds when the pre-step is disabled; if the
        // pre-step fails, failed stays false and the build below runs over empty maps, giving an
        // empty list.
        boolean preStepExecStatus = true;
        boolean failed = false;
        List<DependencyInfo> dependencyInfoList = new LinkedList<>();
        Map<String, List<DependencyInfo>> bomFileDependencies = new HashMap<>();
        Map<String, Map<String, List<String>>> bomFileHierarchy = new HashMap<>();

        // run pre-step if activated
        if (this.runPreStep) {
            // All manifests get their pre-step before any is resolved, because the global
            // hierarchy initialized next must see the installed packages.
            preStepExecStatus = this.runCollectorPreStep(bomFiles, this.collectorV1);
        }

        if (preStepExecStatus) {
            // initialize global .dot dependencies map - must happen after pre-step (install)
            this.collectorV1.initGlobalDotHierarchyTree(projectFolder);
            // loop over bom files and resolve each dependencies
            for (String cabalFile : bomFiles) {
                // cabal commands are run from the manifest file's parent dir
                String cabalFileDirectory = Paths.get(cabalFile).getParent().toAbsolutePath().toString();
                // verify the sandbox exists before running cabal commands
                if (!sandboxExists(cabalFileDirectory)) {
                    logger.error("CabalDependencyResolver - resolveDependenciesV1 - no sandbox found for: {}, " +
                            "Enable pre-step or run command manually", cabalFile);
                    // Any single manifest failure discards the results of every manifest, because
                    // the build at the end is skipped and the empty list is returned.
                    failed = true;
                    break;
                }
                // A null result signals a failed cabal list run; an empty list is kept as a valid,
                // dependency-free manifest.
                List<DependencyInfo> dependencies = this.collectorV1.runAndParseCabalList(cabalFile, cabalFileDirectory);
                if (null != dependencies) {
                    bomFileDependencies.put(cabalFile, dependencies);

                    Map<String,List<String>> dependenciesGraph = this.collectorV1.runAndParseGhcPkgDot(cabalFile, cabalFileDirectory);
                    if (null != dependenciesGraph) {
                        bomFileHierarchy.put(cabalFile, dependenciesGraph);
                    } else {
                        // dependencies graph resolution failed
                        failed = true;
                        break;
                    }
                } else {
                    // dependencies resolution failed
                    failed = true;
                    break;
                }
            }
        }

        if (!failed) {
            // Reached only when every manifest produced both a list and a graph, so each key in
            // bomFileDependencies has a matching hierarchy.
            dependencyInfoList = buildDependencyListWithHierarchy(bomFileDependencies, bomFileHierarchy);
        }

        return dependencyInfoList;
    }

    // Unlike the sandbox path, the pre-step runs per manifest just before that manifest is
    // scanned, so earlier manifests' results survive a later failure.
    private List<DependencyInfo> resolveDependenciesV3(Set<String> bomFiles) {
        List<DependencyInfo> allParsedDependencies = new LinkedList<>();
        boolean preStepExecStatus;

        for (String bomFile : bomFiles) {
            String bomParentDir = Paths.get(bomFile).getParent().toAbsolutePath().toString();
            if (this.runPreStep) {
                preStepExecStatus = this.runCollectorPreStep(bomFile, this.collectorV3);
                // runCollectorPreStep already returns true when errors are ignored, so this exit
                // happens only for an unignored failure, returning the dependencies gathered from
                // earlier manifests.
                if (!this.ignorePreStepErrors && !preStepExecStatus) {
                    logger.warn("CabalDependencyResolver - resolveDependenciesV3 - failed running pre-step command, skipping {} dependencies scan", bomFile);
                    // when pre-step errors are not ignored, stop scanning and return what was collected so far
                    return allParsedDependencies;
                }
            }

            // The plan is looked up from the manifest's parent directory; a missing plan skips
            // just this manifest.
            PlanJson planJson = this.collectorV3.findAndParsePlanJson(bomParentDir);
            if (null != planJson) {

                //build
                Set<String> directDependencies = this.collectorV3.getDirectDependencies(planJson, bomParentDir);
                Map<String, DependencyInfo> allDependencies = this.collectorV3.buildAllDependencies(planJson, bomFile);
                Map<String, List<String>> dependenciesToChildren = this.collectorV3.getHierarchyMap(planJson);

                // now link them
                List<DependencyInfo> listWithHierarchy = this.buildDependencyListWithHierarchy(directDependencies, allDependencies, dependenciesToChildren);
                allParsedDependencies.addAll(listWithHierarchy);

            } else {
                logger.warn("CabalDependencyResolver - resolveDependenciesV3 - plan.json not found, " +
                        "please enable pre-step or try to run command manually," +
                        "skipping {} dependencies scan", bomFile);
            }
        }

        return allParsedDependencies;
    }

    /* --- Utility methods --- */

    // runs the pre-step for each bom file, stopping at the first failure
    private boolean runCollectorPreStep(Set<String> bomFiles, AbstractCabalDependencyCollector collector) {
        // Starts true so an empty manifest set counts as success.
        boolean execSuccessful = true;
        for (String bom : bomFiles) {
            execSuccessful = runCollectorPreStep(bom, collector);
            if (!execSuccessful) {
                break;
            }
        }
        return execSuccessful;
    }

    private boolean runCollectorPreStep(String bomFile, AbstractCabalDependencyCollector collector) {
        boolean execSuccessful = true;

        // run pre-step command
        List<String> errors = collector.runPreStep(bomFile);

        // An empty error list means success; with ignorePreStepErrors set, errors are logged but
        // the method still returns true.
        if (!errors.isEmpty()) {
            logger.warn("CabalDependencyResolver - runCollectorPreStep - encountered failure during pre-step execution:");
            errors.forEach(logger::warn);

            if (!this.ignorePreStepErrors) {
                execSuccessful = false;
                // Reports the failure to the shared fail-level handler under the "preStep" key
                // before returning false.
                this.failErrorLevelHandler.handleFailErrorLevel("CabalDependencyResolver runPreStep failed", logger, "preStep");
            }
        }

        return execSuccessful;
    }

    private boolean sandboxExists(String directory) {
        logger.debug("CabalDependencyResolver - sandboxExists - START - directory: {}", directory);
        String configPath;
        String dirPath;
        // Avoids a doubled separator: "/proj/" gives "/proj/cabal.sandbox.config", while "/proj"
        // gives "/proj" plus FILE_SEPARATOR plus the file name.
        if (directory.endsWith("/") || directory.endsWith("\\")) {
            configPath = directory + "cabal.sandbox.config";
            dirPath = directory + ".cabal-sandbox";
        } else {
            configPath = directory + FILE_SEPARATOR + "cabal.sandbox.config";
            dirPath = directory + FILE_SEPARATOR + ".cabal-sandbox";
        }
        File sandboxConfig = new File(configPath);
        File sandboxDir = new File(dirPath);
        boolean configExists = sandboxConfig.isFile();
        boolean dirExists = sandboxDir.isDirectory();
        logger.debug("CabalDependencyResolver - sandboxExists - END - result: {}->{}, {}->{}",
                "cabal.sandbox.config", configExists,
                ".cabal-sandbox", dirExists);
        // A sandbox counts only if both the config file and the sandbox directory exist.
        return configExists && dirExists;
    }

    private List<DependencyInfo> buildDependencyListWithHierarchy(Map<String, List<DependencyInfo>> bomFileDependencies,
                                                                  Map<String, Map<String, List<String>>> bomFileHierarchy) {
        List<DependencyInfo> result = new LinkedList<>();
        // Flattens per-manifest trees into one list; manifests are visited in HashMap order, so
        // output order across manifests is not fixed.
        for (String bomKey: bomFileDependencies.keySet()) {
            result.addAll(buildDependencyListWithHierarchy(bomFileDependencies.get(bomKey), bomFileHierarchy.get(bomKey)));
        }
        return result;
    }

    // Sandbox-path builder: every listed package becomes a root, so a package that is also
    // someone's child appears both at top level and nested under its parent.
    private List<DependencyInfo> buildDependencyListWithHierarchy(List<DependencyInfo> allDependencies, Map<String, List<String>> hierarchyMapping) {
        List<DependencyInfo> result = new LinkedList<>();

        // convert list to map
        Map<String, DependencyInfo> allDependenciesMap = new HashMap<>();
        allDependencies.forEach((dep) -> {
            allDependenciesMap.put(dep.getArtifactId() + "-" + dep.getVersion(), dep);
        });

        for (DependencyInfo dependency : allDependencies) {
            String dependencyKey = (dependency.getArtifactId() + "-" + dependency.getVersion());
            // A fresh visited set per root lets the same package show up under several roots,
            // while within one root's tree each key appears at most once.
            DependencyInfo depInfo = buildDependencyHierarchy(dependencyKey, allDependenciesMap, hierarchyMapping, new HashSet<String>());
            if (null != depInfo) {
                result.add(depInfo);
            }
        }

        return result;
    }

    private List<DependencyInfo> buildDependencyListWithHierarchy(Set<String> directDependencies,
                                                                  Map<String, DependencyInfo> allDependencies,
                                                                  Map<String, List<String>> hierarchyMapping) {
        List<DependencyInfo> result = new LinkedList<>();

        for (String dependencyKey : directDependencies) {
            // Same per-root visited set as the list overload, but roots come from the
            // direct-dependency keys instead of every package.
            DependencyInfo depInfo = buildDependencyHierarchy(dependencyKey, allDependencies, hierarchyMapping, new HashSet<String>());
            if (null != depInfo) {
                result.add(depInfo);
            }
        }

        return result;
    }

    private DependencyInfo buildDependencyHierarchy(String dependencyToBuild,
                                                    Map<String, DependencyInfo> allDependencies,
                                                    Map<String, List<String>> hierarchyMapping,
                                                    Set<String> depsInTree) {
        DependencyInfo result = null;

        // Guards against cycles and repeats within one tree: with a→b and b→a, building a adds a,
        // then b, and b's child a is already in the set, so it returns null and is dropped.
        if (depsInTree.contains(dependencyToBuild)) {
            return null;
        }

        // A key missing from allDependencies yields null, so children that point at unknown
        // packages are silently dropped.
        DependencyInfo dependencyToClone = allDependencies.get(dependencyToBuild);
        if( null != dependencyToClone) {
            // The key is recorded before recursing so that a cycle back to this node is caught at
            // the check above.
            depsInTree.add(dependencyToBuild);
            // Children are attached to the clone's collection, not to the entry stored in
            // allDependencies, so the same package can carry different subtrees in different
            // roots.
            result = DependencyInfoUtils.shallowPartialClone(dependencyToClone);
            List<String> children = hierarchyMapping.get(dependencyToBuild);
            if (null != children) {
                Collection<DependencyInfo> resultChildren = result.getChildren();
                for (String child : children) {
                    DependencyInfo dependencyInfo = buildDependencyHierarchy(child, allDependencies, hierarchyMapping, depsInTree);
                    if (null != dependencyInfo) {
                        resultChildren.add(dependencyInfo);
                    }
                }
            }
        }

        return result;
    }

    private void identifyCabalVersion(String directory) {
        // choose mode of operation (V1 or V3) based on 'cabal --version' result
        if (null == selectedVersion) {
            Cli cli = new Cli();
            // Runs in the top-level folder; no exception is expected here, as failure is read from
            // isErrorInProcess.
            List<String> cmdOutput = cli.runCmd(directory, cli.getCommandParams("cabal", "--version"));
            if (cli.isErrorInProcess()) {
                logger.error("CabalDependencyResolver - identifyCabalVersion - " +
                        "failed to run and retrieve version, please confirm cabal cli is installed");

            } else {
                // The loop does not break, so if several lines contain the marker, the last one
                // decides the mode.
                for (String line: cmdOutput) {
                    int versionIndex = line.indexOf(CABAL_INSTALL_VERSION);
                    if (versionIndex >= 0) {
                        // The extra 1 skips the single character between the marker and the
                        // version number.
                        String version = line.substring(versionIndex + CABAL_INSTALL_VERSION.length() + 1);
                        version = version.trim();
                        if (version.startsWith("1") || version.startsWith("2")) {
                            this.selectedVersion = CabalVersion.SANDBOX;

                        } else {
                            this.selectedVersion = CabalVersion.NIX_STYLE;
                        }

                        logger.info("CabalDependencyResolver - identifyCabalVersion - selected version: {}", line);
                    }
                }
            }
        }
    }

    @Override
    public boolean isEuaSupported() {
        // Effective-usage analysis is not offered; the remaining related overrides return an empty
        // set, false and null to match.
        return false;
    }

    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>();
    }

    @Override
    public boolean checkEuaPreConditionFailures() {
        return false;  // not implemented
    }

    @Override
    public ViaLanguage euaLanguage() {
        return null;
    }
}
