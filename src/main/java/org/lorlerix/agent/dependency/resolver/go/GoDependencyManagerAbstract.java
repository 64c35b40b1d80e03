package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The driver of the Go dependency managers. For each folder holding one of the manager's manifest
 * files (or the top-level folder when only Go sources were found) it runs the manager's pre-steps
 * when go.collectDependenciesAtRuntime asks for them, then parses the dependencies file the
 * manager names; a manager without improved resolving collects the dependencies itself. Afterwards
 * it deletes the manifest files the pre-steps created, when the manager allows it, and gives the
 * files it renamed their names back. With goDetailedHierarchyTree the list becomes a tree built
 * from the Go imports of the project and of its vendor folder.
 */
public abstract class GoDependencyManagerAbstract extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(GoDependencyManagerAbstract.class);

    private static final String VENDOR = "vendor";
    private static final String PRE_STEP_FAILED = "go.collectDependenciesAtRuntime = true but pre-step failed";
    private static final String IMPORTS_PARSER = "imports.go";
    /**
     * Prints "file TAB import import..." for each Go file under the folder given first, leaving out
     * the folders named by the other arguments.
     */
    private static final String IMPORTS_PARSER_SOURCE = """
            package main

            import (
                "fmt"
                "go/parser"
                "go/token"
                "os"
                "path/filepath"
                "strconv"
                "strings"
            )

            func main() {
                excluded := map[string]bool{}
                for _, name := range os.Args[2:] {
                    excluded[name] = true
                }
                filepath.Walk(os.Args[1], func(path string, info os.FileInfo, err error) error {
                    if err != nil {
                        return nil
                    }
                    if info.IsDir() && excluded[info.Name()] {
                        return filepath.SkipDir
                    }
                    if info.IsDir() || !strings.HasSuffix(path, ".go") {
                        return nil
                    }
                    file, err := parser.ParseFile(token.NewFileSet(), path, nil, parser.ImportsOnly)
                    if err != nil {
                        return nil
                    }
                    var imports []string
                    for _, spec := range file.Imports {
                        value, _ := strconv.Unquote(spec.Path.Value)
                        imports = append(imports, value)
                    }
                    fmt.Printf("%s\\t%s\\n", path, strings.Join(imports, " "))
                    return nil
                })
            }
            """;

    protected Cli cli = new Cli();
    protected boolean allowDeleteNewFile;
    protected String fileSeparator = File.separator;
    protected boolean isImpactAnalysisEnabled;
    protected boolean collectDependenciesAtRuntime;
    /**
     * Original file name to the file it was renamed to; the names are given back after resolving.
     */
    protected Map<String, File> pathsToRenamedFiles = new HashMap<>();
    protected String importsParserDirPath;

    private boolean ignoreSourceFiles;
    private boolean goDetailedHierarchyTree;
    private final HashCalculator hashCalculator = new HashCalculator();

    protected GoDependencyManagerAbstract() {
    }

    protected GoDependencyManagerAbstract(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        this.ignoreSourceFiles = ignoreSourceFiles;
        this.collectDependenciesAtRuntime = collectDependenciesAtRuntime;
        this.goDetailedHierarchyTree = goDetailedHierarchyTree;
    }

    /* --- what each manager does --- */

    protected abstract List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception;

    protected abstract boolean preStepInit(String directory);

    protected abstract boolean preStepPostInit(String directory);

    /**
     * The file to parse in the folder, or null when there is none.
     */
    protected abstract File getDependenciesFile(String directory);

    protected abstract List<DependencyInfo> parse(File dependencyFile) throws IOException;

    protected abstract String getInitErrorMessage();

    protected abstract String getPostInitErrorMessage();

    protected abstract String getFileErrorMessage();

    protected abstract boolean deleteNewlyCreatedFiles();

    protected abstract GoDependencyManagerType getDependencyManager();

    protected abstract String[] getManifestFileArr();

    /**
     * True when the pre-steps and the dependencies file are used rather than collectDependencies.
     */
    protected abstract boolean isImprovedResolving();

    /* --- the driver --- */

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (String directory : getProjectFolders(topLevelFolder, bomFiles)) {
            dependencies.addAll(resolveFolder(directory));
        }
        List<String> excludes = new ArrayList<>();
        if (ignoreSourceFiles) {
            excludes.addAll(getSourceFileExtensions());
        }
        return new ResolutionResult(dependencies, excludes, getDependencyType(), topLevelFolder);
    }

    /**
     * The folders of the manifest files among the bom files, or the top-level folder when there
     * are none.
     */
    private Set<String> getProjectFolders(String topLevelFolder, Set<String> bomFiles) {
        List<String> manifests = Arrays.asList(getManifestFileArr());
        Set<String> folders = new TreeSet<>();
        for (String bomFile : bomFiles) {
            File file = new File(bomFile).getAbsoluteFile();
            if (manifests.contains(file.getName())) {
                folders.add(file.getParent());
            }
        }
        if (folders.isEmpty()) {
            folders.add(topLevelFolder);
        }
        return folders;
    }

    private List<DependencyInfo> resolveFolder(String directory) {
        List<File> newManifests = new ArrayList<>();
        for (String manifest : getManifestFileArr()) {
            File file = new File(directory, manifest);
            if (!file.exists()) {
                newManifests.add(file);
            }
        }
        pathsToRenamedFiles.clear();
        List<DependencyInfo> dependencies = new ArrayList<>();
        try {
            if (isImprovedResolving()) {
                if (collectDependenciesAtRuntime) {
                    runPreSteps(directory);
                }
                File dependenciesFile = getDependenciesFile(directory);
                if (dependenciesFile == null) {
                    logger.error(getFileErrorMessage());
                } else {
                    dependencies = parse(dependenciesFile);
                }
            } else {
                dependencies = collectDependencies(directory);
            }
            if (goDetailedHierarchyTree && !dependencies.isEmpty()) {
                dependencies = buildHierarchy(directory, dependencies);
            }
        } catch (Exception e) {
            logger.error("Failed to resolve the Go dependencies of {}: {}", directory, e.getMessage());
            logger.debug("", e);
        } finally {
            if (allowDeleteNewFile && deleteNewlyCreatedFiles()) {
                newManifests.forEach(FileUtils::deleteQuietly);
            }
            restoreRenamedFiles();
        }
        return dependencies;
    }

    /**
     * The post-init step runs only after a successful init.
     */
    private void runPreSteps(String directory) {
        String failure = null;
        if (!preStepInit(directory)) {
            failure = getInitErrorMessage();
        } else if (!preStepPostInit(directory)) {
            failure = getPostInitErrorMessage();
        }
        if (failure != null) {
            if (!failure.isEmpty()) {
                logger.warn(failure);
            }
            failErrorLevelHandler.handleFailErrorLevel(PRE_STEP_FAILED, logger, "preStep", isImpactAnalysisEnabled);
        }
    }

    private void restoreRenamedFiles() {
        for (Map.Entry<String, File> renamed : pathsToRenamedFiles.entrySet()) {
            File original = new File(renamed.getValue().getParentFile(), renamed.getKey());
            try {
                Files.move(renamed.getValue().toPath(), original.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                logger.warn("Failed to rename {} back to {}: {}", renamed.getValue(), original.getName(), e.getMessage());
            }
        }
        pathsToRenamedFiles.clear();
    }

    private List<DependencyInfo> buildHierarchy(String directory, List<DependencyInfo> dependencies) {
        if (!isGoInstalled()) {
            logger.warn("Go is not installed: the dependencies of {} are not arranged by their imports", directory);
            return dependencies;
        }
        Map<String, DependencyInfo> byArtifactId = new HashMap<>();
        for (DependencyInfo dependency : dependencies) {
            byArtifactId.putIfAbsent(dependency.getArtifactId(), dependency);
        }
        Map<String, List<String>> projectImports = findImports(directory, new String[] {VENDOR});
        Map<String, List<String>> vendorImports = findImports(directory + fileSeparator + VENDOR, new String[0]);
        List<DependencyInfo> tree = matchImportsToDependencies(directory, projectImports, vendorImports, byArtifactId);
        return tree.isEmpty() ? dependencies : tree;
    }

    /* --- helpers --- */

    /**
     * The owner part of a module path: the element after the host when the path has three or
     * more elements (github.com/owner/repo), otherwise the host.
     */
    protected String getGroupId(String modulePath) {
        String[] elements = modulePath.split("/");
        return elements.length > 2 ? elements[1] : elements[0];
    }

    /**
     * The SHA-1 of the name with the version, or with the commit when there is no version.
     */
    protected void setSha1(DependencyInfo dependency) {
        String version = dependency.getVersion() != null ? dependency.getVersion() : dependency.getCommit();
        dependency.setSha1(hashCalculator.calculateSha1ByNameVersionAndType(dependency.getArtifactId(), version, DependencyType.GO));
    }

    protected boolean isGoInstalled() {
        return cli.runCmd(".", cli.getCommandParams("go", "version")) != null;
    }

    /**
     * Each Go file under the folder (outside the folders named in excludes) with the packages it
     * imports, found by a small Go program run from importsParserDirPath; empty when it can't run.
     */
    protected Map<String, List<String>> findImports(String directory, String[] excludes) {
        Map<String, List<String>> imports = new TreeMap<>();
        try {
            if (importsParserDirPath == null) {
                importsParserDirPath = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_GO_IMPORTS_PARSER_FOLDER);
            }
            File parser = new File(importsParserDirPath, IMPORTS_PARSER);
            if (!parser.isFile()) {
                Files.write(parser.toPath(), IMPORTS_PARSER_SOURCE.getBytes(StandardCharsets.UTF_8));
            }
            List<String> command = new ArrayList<>(Arrays.asList("go", "run", IMPORTS_PARSER, new File(directory).getAbsolutePath()));
            command.addAll(Arrays.asList(excludes));
            List<String> lines = cli.runCmd(importsParserDirPath, cli.getCommandParams(command.toArray(new String[0])));
            if (lines == null) {
                logger.warn("Failed to find the Go imports under {}", directory);
                return imports;
            }
            for (String line : lines) {
                String[] fileAndImports = line.split("\t", -1);
                if (fileAndImports.length == 2) {
                    imports.put(fileAndImports[0], fileAndImports[1].isEmpty()
                            ? new ArrayList<>() : Arrays.asList(fileAndImports[1].split(" ")));
                }
            }
        } catch (IOException e) {
            logger.warn("Failed to write the Go imports parser: {}", e.getMessage());
        }
        return imports;
    }

    /**
     * The dependencies the project imports, each with the dependencies imported by the Go files
     * of its folder (getParentPathOfDependency) as children, recursively. An import matches the
     * dependency of the same path or of its longest parent path; cycles are cut.
     */
    protected List<DependencyInfo> matchImportsToDependencies(String rootDirectory, Map<String, List<String>> projectImports,
                                                              Map<String, List<String>> vendorImports,
                                                              Map<String, DependencyInfo> dependencies) {
        Map<String, DependencyInfo> direct = new LinkedHashMap<>();
        for (List<String> imports : projectImports.values()) {
            for (String importPath : imports) {
                DependencyInfo dependency = findDependency(importPath, dependencies);
                if (dependency != null && !direct.containsKey(dependency.getArtifactId())) {
                    direct.put(dependency.getArtifactId(),
                            withChildren(rootDirectory, dependency, vendorImports, dependencies, new HashSet<>()));
                }
            }
        }
        return new ArrayList<>(direct.values());
    }

    private DependencyInfo withChildren(String rootDirectory, DependencyInfo dependency, Map<String, List<String>> vendorImports,
                                        Map<String, DependencyInfo> dependencies, Set<String> ancestors) {
        DependencyInfo node = cloneDependencyWithoutChildren(dependency, dependency.getArtifactId());
        ancestors.add(dependency.getArtifactId());
        String parentPath = getParentPathOfDependency(rootDirectory, dependency.getArtifactId());
        Set<String> children = new HashSet<>();
        for (Map.Entry<String, List<String>> file : vendorImports.entrySet()) {
            if (!file.getKey().startsWith(parentPath)) {
                continue;
            }
            for (String importPath : file.getValue()) {
                DependencyInfo child = findDependency(importPath, dependencies);
                if (child != null && !ancestors.contains(child.getArtifactId()) && children.add(child.getArtifactId())) {
                    node.getChildren().add(withChildren(rootDirectory, child, vendorImports, dependencies, new HashSet<>(ancestors)));
                }
            }
        }
        return node;
    }

    private static DependencyInfo findDependency(String importPath, Map<String, DependencyInfo> dependencies) {
        String path = importPath;
        while (true) {
            DependencyInfo dependency = dependencies.get(path);
            if (dependency != null || !path.contains("/")) {
                return dependency;
            }
            path = path.substring(0, path.lastIndexOf('/'));
        }
    }

    /**
     * A copy of the project in a new temp folder.
     */
    protected File copyToTempFolder(String rootDirectory) throws IOException {
        File copy = new File(new FilesUtils().createTmpFolder(false, "go-project"));
        FileUtils.copyDirectory(new File(rootDirectory), copy);
        return copy;
    }

    /**
     * The folder of a dependency's sources, ending with a separator: vendor/<artifactId>/.
     */
    protected String getParentPathOfDependency(String directory, String artifactId) {
        return Paths.get(directory, VENDOR, artifactId).toString() + fileSeparator;
    }

    /**
     * A copy without children; under another artifact id it gets its own SHA-1.
     */
    protected DependencyInfo cloneDependencyWithoutChildren(DependencyInfo dependency, String newArtifactId) {
        DependencyInfo clone = DependencyInfoUtils.shallowPartialClone(dependency);
        if (!newArtifactId.equals(dependency.getArtifactId())) {
            clone.setArtifactId(newArtifactId);
            setSha1(clone);
        }
        return clone;
    }

    /* --- resolver facts --- */

    @Override
    public String getDependencyTypeName() {
        return DependencyType.GO.name();
    }

    @Override
    protected DependencyType getDependencyType() {
        return DependencyType.GO;
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Arrays.asList(getManifestFileArr());
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".go");
    }

    @Override
    public Collection<String> getExcludes() {
        return Collections.emptyList();
    }
}
