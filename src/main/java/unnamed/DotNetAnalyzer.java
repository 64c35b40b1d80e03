/*
 * Runs vulnerability reachability analysis for .NET assemblies. buildEntryMap drops dependencies
 * that have no hash at all and treats each existing dll or exe at a dependency's system path as
 * its module. When vulnerable elements exist, it extracts bundled C# projects, builds them with
 * the dotnet CLI, writes a module-to-path JSON and runs the type dependency tool. It then collects
 * entry classes and flags vulnerable elements whose types the parser can't find in their library's
 * dlls. buildEntryMap must run before buildCallGraph, because it sets sourceRoot, outputPath,
 * modulePaths and the parser's framework and type aliases that the call-graph checker receives
 * through writeReport.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class DotNetAnalyzer extends AbstractVulnerabilityAnalyzer {
    /**
     * Starts as the resolver's default and is replaced in buildEntryMap by the framework resolved
     * from the extracted tools; its frameworkName feeds both the build's --framework flag and the
     * tool dll path.
     */
    private TargetFramework dotNetFramework;
    private String sitePackagesPath;
    /**
     * Maps a module name in dot notation to the module file's absolute path; it stays null until
     * buildEntryMap sees vulnerable elements, and writeReport substitutes an empty set in that
     * case.
     */
    private HashMap<String,String> modulePaths;
    private String fullTypeNamesPath;
    /**
     * The type dependency project folder becomes workDir, and this parser project is reached as
     * its sibling through outputPath.
     */
    private String arParserFileName = "PrioritizeArParser";
    private String typeDependencyFileName = "PrioritizeTypeDependency";
    /**
     * Call-graph checker that receives the project state through writeReport and checks one
     * element per buildCallGraph call.
     */
    private final VulnerabilityAnalyzer reporter;
    /**
     * DotNet parser writing under the log path's out folder; buildEntryMap casts it to
     * DotNetParser to set its framework and type aliases.
     */
    private final AbstractArParser reportWriter;
    private final ResourceExtractor pathResolver = new ResourceExtractor();

    public DotNetAnalyzer(AnalysisConfig config, ProgressListener progressListener) {
        super(config, progressListener);

        this.reporter = new DotNetCallGraphAnalyzer();
        Consumer<String> errorLogger = (msg) -> LoggerQueueSingleton.getInstance().error(msg);
        this.reportWriter = AbstractArParser.getOrCreateParser(Language.DotNet, logger.getLorlerixPath().toString() + File.separator + "out", errorLogger);
        // The parser comes from getOrCreateParser, so it is reset before this analyzer configures
        // and uses it.
        this.reportWriter.reset();
        dotNetFramework = TargetFrameworkResolver.DEFAULT_FRAMEWORK;
    }

    @Override
    protected String getEntryClassName(String filePath) {
        // Only the file's base name is kept and passed through FileNames.normalize, so the
        // directory part of the path never affects the entry class name.
        return FileNames.normalize(new File(filePath).getName());
    }

    @Override
    protected void reportInvalidPath(DependencyInfo dependency, String path) {
        // Paths with the underscore extension are not reported, matching isSkippedPath, which also
        // ignores them.
        if (!path.endsWith(FileExtension.UNDERSCORE_EXTENSION.value))
            super.reportInvalidPath(dependency, path);
    }

    @Override
    protected final String getIssues() {
        return ":";
    }

    @Override
    protected String getTargetType() {
        return "dll";
    }

    @Override
    public boolean shouldSkip(File libFile) {
        // Returns true only for an existing file ending in the dll or exe extension; buildEntryMap
        // uses this to decide that a dependency's system path is itself its assembly.
        String fileName = libFile.getName();
        boolean isDotNetFile = fileName.endsWith(FileExtension.DLL_EXTENSION.value) ||
                fileName.endsWith(FileExtension.EXE_EXTENSION.value);
        // a valid file is a dll or exe that exists
        return isDotNetFile && Paths.get(libFile.getPath()).toFile().exists();
    }

    @Override
    protected boolean isSkippedPath(String filePath) {
        // ignoring native files
        return  filePath.toLowerCase().endsWith(FileExtension.SO_EXTENSION.value) ||
                filePath.endsWith(FileExtension.UNDERSCORE_EXTENSION.value) ||
                filePath.endsWith(FileExtension.DYLIB_EXTENSION.value);
    }

    @Override
    protected void analyzeDependencies(Collection<DependencyInfo> dependencies, Utils utils, Path target, AnalysisVulnerabilityElements vulnerabilityElements, GlobalVulnerabilityAnalysisResult result) {
        config.analysisLevel.equals(AnalysisLevel.ReflectionAnalysis);
    }

    @SneakyThrows
    @Override
    public Map<SourceModule, Set<String>> buildEntryMap(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerabilityElements, String classPath, String outputDirName, File projectFolder, DotGraphCache graphCache, Map<Path, String> pathToSha1) {
        // Dependencies with neither sha1 nor additionalSha1 are logged and removed from the
        // caller's list in place, because later steps key modules and statuses by one of those two
        // hashes.
        dependencies.removeAll(dependencies.stream().filter(d -> (d.getSha1() == null) && (d.getAdditionalSha1() == null)).peek(d -> logger.error(MessageCode.EUA010, d.getArtifactId(), " missing both sha1 and additionalSha1"))
                .collect(Collectors.toList()));
        // an assembly found on disk is the module of its dependency
        dependencies.stream().filter(d -> d.getDependencyModulesToPaths().isEmpty() && d.getSystemPath() != null && shouldSkip(new File(d.getSystemPath())))
                .forEach(d -> d.getDependencyModulesToPaths().put(new File(d.getSystemPath()).getName(), d.getSystemPath()));

        // only run the type dependency analysis when there are vulnerable elements to look for
        if (!vulnerabilityElements.getSha1ToElements().isEmpty()) {
            // The bundled C# projects are copied out of the resources under this folder, filtered
            // by isDotNetSourceFile.
            String resourceFolder = "dotNet/DotnetPrioritize";
            String pathIdentifier = "../" + resourceFolder;
            Predicate<String> fileFilter = this::isDotNetSourceFile;
            Path extracted = this.pathResolver.extractResources(this.config.rootPath, this.logger, Language.DotNet.toString(), resourceFolder, pathIdentifier, fileFilter);
            // entries keep their path in the jar, so the extracted tools lie under resourceFolder again
            String destFolder = (ToolLocator.isEnabled() ? extracted.resolve(resourceFolder) : extracted).toString();
            // The framework resolved from the extracted tools and the analysis path is set on both
            // the parser and this analyzer, so the builds, the tool run and later parsing all
            // target the same framework.
            TargetFramework dotNetFramework = TargetFrameworkResolver.resolveFramework(destFolder, this.analysisPath);
            ((DotNetParser) this.reportWriter).framework = dotNetFramework;
            this.dotNetFramework = dotNetFramework;
            LoggerQueueSingleton.getInstance().log("DotnetFrameworkResolver: " + dotNetFramework);
            // workDir is the type dependency project, and outputPath climbs one level into the
            // parser project, e.g. dest/PrioritizeTypeDependency/../PrioritizeArParser.
            this.workDir = Paths.get(destFolder, this.typeDependencyFileName);
            this.outputPath = Paths.get(this.workDir.toString(), "../" + this.arParserFileName);

            // build both the type dependency tool and the ar parser
            String typeDependencyDir = this.workDir.toFile().getCanonicalPath();
            // Both projects are built in Release for the resolved framework, which puts the tool
            // at the bin/Release/<framework>/ path used in cmdArgs below.
            String[] buildArgs = {"dotnet", "build", "--configuration", "Release", "--framework", this.dotNetFramework.frameworkName};
            logger.log("Executing: " + typeDependencyDir + " " + Arrays.toString(buildArgs));
            new ProcessRunner(typeDependencyDir, buildArgs).execute();
            String arParserDir = this.outputPath.toFile().getCanonicalPath();
            logger.log("Executing: " + arParserDir + " " + Arrays.toString(buildArgs));
            new ProcessRunner(arParserDir, buildArgs).execute();

            // out is a sibling of projectFolder named out; canonicalizing resolves the "..". Both
            // folders are created before anything is written.
            File out = Paths.get(projectFolder.getCanonicalPath(), "../out").toFile().getCanonicalFile();
            projectFolder.mkdirs();
            out.mkdirs();

            this.sourceRoot = Paths.get(out.getCanonicalPath(), "../imports.json").toAbsolutePath().toString();
            this.fullTypeNamesPath = Paths.get(out.getCanonicalPath(), "../fullTypeNames.json").toAbsolutePath().toString();

            sitePackagesPath = Paths.get(out.getCanonicalPath(), "site_packages.json").toString();
            // The map is rebuilt on each call; when two dependencies share a module name, the one
            // visited later overwrites the earlier path.
            this.modulePaths = new HashMap<>();

            dependencies.forEach((dependency) -> {
                for (Map.Entry<String, String> entry : dependency.getDependencyModulesToPaths().entrySet()) {
                    // A key such as lib/Foo.dll becomes lib.Foo.dll before normalizing, matching
                    // the keys produced by groupSha1sByArtifact.
                    modulePaths.put(toDotNotation(entry.getKey()), new File(entry.getValue()).getAbsolutePath());
                }
            });

            // The module map is written as pretty-printed JSON to the path passed as the tool's
            // site_packages argument.
            try (FileWriter writer = new FileWriter(this.sitePackagesPath)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(this.modulePaths, writer);
            }

            // Arguments: <tool dll> <output dir name> <site_packages path> <project parent folder>
            String[] cmdArgs = {"dotnet", String.format("bin/Release/%s/PrioritizeTypeDependency.dll", this.dotNetFramework.frameworkName), outputDirName, sitePackagesPath,
                    projectFolder.getParentFile().toPath().toString()};

            logger.log("DotNet Type dependency analysis: executing in " + this.workDir + ". Args= " + String.join(" ", cmdArgs));
            ProcessRunner runner = new ProcessRunner(workDir.toString(), cmdArgs);

            // A non-zero exit aborts the entry-map build, with the tool's output in the exception
            // message; on a zero exit any output is only logged.
            int exitValue = runner.execute();
            String errorOutput = runner.output;
            if (exitValue != 0) {
                throw new RuntimeException(String.format("Failed while extracting dots from project files.%n" +
                        " process exit-code: %d%n process err output: %s", exitValue, errorOutput));
            }
            if (!Strings.isNullOrEmpty(errorOutput)) {
                LoggerQueueSingleton.getInstance().log("Dot Exporter: " + errorOutput);
            }
            ((DotNetParser) reportWriter).typeAliases = VulnerabilityAnalyzerUtils.readJsonMap(fullTypeNamesPath);

            // Logs how many entries the tool left in outputDirName.
            logger.log("DotNet Type dependency analysis: dots in folder " + outputDirName + " : " + new File(outputDirName).listFiles().length);
        }

        // get entry classes from dlls and their dependencies
        Map<SourceModule, Set<String>> entries = findEntryClasses(graphCache, getWorkDirName(), pathToSha1);

        // Runs even when there are no vulnerable elements; in that case it finds nothing to check,
        // so the parser paths left unset above are never used.
        addMissingSourceFiles(dependencies, vulnerabilityElements);

        return entries;
    }

    // reports vulnerable elements whose types can't be found in the dlls of their library
    private void addMissingSourceFiles(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerabilityElements) {
        Map<AnalysisLibVulnerableElement, Collection<String>> elementToModulePaths = new HashMap<>();
        // Each dependency is keyed by sha1, falling back to additionalSha1; on a duplicate key the
        // first dependency's modules are kept instead of toMap throwing.
        Map<String, Collection<String>> sha1ToModulePaths = dependencies.stream().collect(Collectors.toMap(
                dependency -> dependency.getSha1() == null ? dependency.getAdditionalSha1() : dependency.getSha1(),
                dependency -> dependency.getDependencyModulesToPaths().values(), (first, second) -> first));
        // Elements are deduplicated across all sha1 lists; an element whose library has no known
        // module paths is skipped and never reported.
        vulnerabilityElements.getSha1ToElements().values().stream().flatMap(Collection::stream)
                .collect(Collectors.toSet())
                .forEach(element -> {
                    Collection<String> paths = sha1ToModulePaths.get(element.getSha1());
                    if (paths != null && !paths.isEmpty()) {
                        elementToModulePaths.putIfAbsent(element, paths);
                    }
                });
        elementToModulePaths.forEach(this::reportMissingElements);
    }

    private void reportMissingElements(AnalysisLibVulnerableElement libElement, Collection<String> modulePaths) {
        // For every element not found in any of its library's dlls, the library's status for that
        // vulnerability becomes NO_ELEMENTS_IN_DATABASE, an error is logged and the element is
        // recorded as bad. One missing element is enough to set the status, and elements found
        // later don't clear it.
        for (VulnerableElement element : libElement.getElements()) {
            if (!containsTypeInDlls(modulePaths, element.getElement())) {
                String elementName = element.getElement();
                String vulnerability = libElement.getVulnerability();
                String sha1 = libElement.getSha1();
                String artifactId = libElement.getArtifactId();
                // Creates the sha1's inner map on first use, so statuses of several
                // vulnerabilities in one library accumulate.
                getStatuses().putIfAbsent(sha1, new HashMap<>());
                getStatuses().get(sha1)
                        .put(vulnerability, VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE);
                String message = String.format("Couldn't find element %s of %s in its library source files [sha1: %s, artifactId: %s]",
                        elementName, vulnerability, sha1, artifactId);
                logger.error(MessageCode.EUA280, vulnerability, message);
                recordBadElement(libElement, element);
            }
        }
    }

    /**
     * Returns true when a class or method named exactly typeFullName is in the set and methodName
     * is null, equals the simple type name (a constructor), or is declared among that type's
     * methods directly or as a get_ or set_ accessor. A blank type name, a type that isn't found
     * or a blank method name give false. For example, with A.B.Foo, Foo matches as a constructor,
     * and Bar matches only if Foo declares Bar, get_Bar or set_Bar.
     */
    private static boolean matchesType(Set<ARType> classesAndMethods, String typeFullName, String methodName) {
        ARType foundType = null;
        if (StringUtils.isNotBlank(typeFullName)) {
            Optional<ARType> existingType = classesAndMethods.stream()
                    .filter(declaration -> declaration.getName().equals(typeFullName))
                    .findFirst();
            if (existingType.isPresent()) {
                foundType = existingType.get();
            }
        }
        if (foundType != null) {
            // contains type, all ok
            if (methodName != null) {
                // has method - validate..
                String typeName = typeFullName.substring(typeFullName.lastIndexOf(".")+1);

                if (!StringUtils.isBlank(methodName)) {
                    if (typeName.equals(methodName)) {
                        // found ctor - return
                        return true;
                    }
                    else {
                        // makes sure method declaration exists
                        Set<String> methodNames = foundType.getDeclarations().stream()
                                .filter(dec -> dec instanceof ARMethod)
                                .map(ARType::getName)
                                .collect(Collectors.toSet());
                        if (!methodNames.contains(methodName) &&
                                !methodNames.contains("get_"+methodName) &&      // property accessors count
                                !methodNames.contains("set_"+methodName)) {      // as the member
                            return false;
                        }
                    }
                }
                else {
                    // blank method name
                    return false;
                }
            }
        }
        else {
            // didn't find this type in the source file
            return false;
        }
        return true;
    }


    private boolean containsTypeInDlls(Collection<String> dllPaths, String elementName) {
        // Element names have the form Type:Method. Ns.Foo:Bar splits into Ns.Foo and Bar, while
        // Ns.Foo and Ns.Foo: both give a null method, because split drops trailing empty parts.
        String classFullName = (elementName.split(":").length > 0) ? elementName.split(":")[0] : elementName;
        String methodName = (elementName.split(":").length > 1) ? elementName.split(":")[1] : null;
        for (String dllPath : dllPaths) {
            try {
                // Each dll is parsed for this class alone, and the first dll with a matching
                // declaration ends the search.
                ImportRequest importRequest = new ImportRequest(dllPath, classFullName);
                ARType file = reportWriter.parseFile(importRequest, this.sourceRoot, this.outputPath.toFile());

                if (hasMatchingDeclaration(file, classFullName, methodName)) {
                    return true;
                }
            }
            catch (Exception e) {
                // A missing-type-definition error means this dll lacks the type and the next one
                // is tried; any other error is logged, and the loop still moves on to the next
                // dll.
                if (e.getMessage() != null && e.getMessage().contains("Could not find type definition")) {
                    logger.log("Dll " + dllPath + " has no type " + classFullName);
                    continue; // type is not in this dll
                }
                else {
                    logger.error(e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Checks the parsed type's own classes and methods first, then recurses into its direct
     * subtypes, so nested types can match too.
     */
    private boolean hasMatchingDeclaration(ARType parent, String classFullName, String methodName) {
        Set<ARType> classesAndMethods = getClassesAndMethods(parent);
        if (matchesType(classesAndMethods, classFullName, methodName))
            return true;
        for (ARType nested : parent.getDirectSubtypes()) {
            if (hasMatchingDeclaration(nested, classFullName, methodName))
                return true;
        }
        return false;
    }

    private static Set<ARType> getClassesAndMethods(ARType file) {
        return file.getDeclarations().stream()
                .filter(declaration -> declaration instanceof ARClass || declaration instanceof ARMethod)
                .collect(Collectors.toSet());
    }

    @Override
    public Map<SourceModule, Set<String>> findEntryClasses(DotGraphCache graphCache, String dotsDir, Map<Path, String> pathToSha1) {
        new DependencyScanner();
        // Entry classes come from scanning the graph files in dotsDir, cached in graphCache and
        // tied to sha1s through pathToSha1.
        return DependencyScanner.scanDirectory(dotsDir, graphCache, pathToSha1);
    }

    @Override
    protected Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement element, int taskCount, float doneCount, String entryClass) {
        // Each call pushes the current project state to the checker before it checks this one
        // element.
        writeReport();
        return reporter.checkVulnerability(element, taskCount, doneCount, entryClass);
    }

    // hands the rough paths, the parser and the imports file to the call-graph checker
    @Override
    protected void writeReport() {
        // The relativizer receives the deduplicated parent folders of the module files, or an
        // empty set when buildEntryMap never filled modulePaths.
        reporter.analyzeProject(listener, config.viaDebug, analysisPath, elementTraces, reportWriter, sourceRoot, tempFiles,
                getMaxDepth(), outputPath, new HashMap<>(), new DependencyPathRelativizer(modulePaths == null
                        ? Collections.emptySet() : modulePaths.values().stream().map(p -> Paths.get(p).getParent()).collect(Collectors.toSet())));
    }

    private static String toDotNotation(String filepath) {
        // Both the platform separator and '/' become dots, so lib\Foo.dll on Windows and
        // lib/Foo.dll both become lib.Foo.dll before normalizing.
        String dotNotation = filepath.replace(File.separatorChar, '.');
        return FileNames.normalize(dotNotation.replace('/', '.'));
    }

    /**
     * Accepts the file types used by the .NET prioritize projects.
     * @param filepath path of the resource file
     * @return whether the file is taken
     */
    private boolean isDotNetSourceFile(String filepath) {
        // Besides sources and project files, it keeps binaries, key files, package specs, images,
        // rule sets and templates that the extracted projects need in order to build.
        return filepath.endsWith(".cs") ||
                filepath.endsWith(".csproj") ||
                filepath.endsWith(".dll") ||
                filepath.endsWith(".exe") ||
                filepath.endsWith(".snk") ||
                filepath.endsWith(".nuspec") ||
                filepath.endsWith(".png") ||
                filepath.endsWith(".ruleset")||
                filepath.endsWith(".template");
    }

    @Override
    protected Set<String> getImpreciseEntities(Map<SourceModule, Set<String>> entryMap) {
        // Every entry class of every module counts as imprecise, with duplicates merged.
        return entryMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    protected Set<String> collectEntrySha1s(Map<SourceModule, Set<String>> entryMap, Map<Path, String> pathToSha1,
                                            Map<String, Set<String>> entrySha1s) {
        // For each module, the first pathToSha1 entry whose path ends with the module's file name
        // supplies the sha1. If the file name is also a key of entrySha1s, only the first entry
        // visited is tested before that key's sha1s are used, so the outcome depends on the map's
        // iteration order.
        Set<SourceModule> modules = entryMap.keySet();
        Set<String> packageIdentifiers = entrySha1s.keySet();
        for (SourceModule entryClass : modules) {
            String packageName = entryClass.getFileName();
            for (Map.Entry<Path, String> pathAndSha1 : pathToSha1.entrySet()) {
                if (pathAndSha1.getKey().toString().endsWith(packageName)) {
                    addEntryClass(entrySha1s, entryClass, pathAndSha1.getValue());
                    break;
                } else if (packageIdentifiers.contains(packageName)) {
                    entrySha1s.get(packageName).forEach(sha1->addEntryClass(entrySha1s, entryClass, sha1));
                    break;
                }
            }
        }

        // return module names
        return modules.stream()
                .map(SourceModule::getNames)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Maps each module name, in dot notation, to the sha1s of the dependencies that contain it.
     * @param allDependencies The information about all the libraries that are required in the project
     * @return map from module name to its sha1s
     */
    @Override
    public Map<String, Set<String>> groupSha1sByArtifact(Collection<DependencyInfo> allDependencies) {
        // Keys use the same dot notation as modulePaths. Each sha1 falls back to additionalSha1,
        // and a dependency with both null adds a null entry.
        Map<String, Set<String>> sha1s = new HashMap<>();
        allDependencies.forEach((dependency) ->
                dependency.getDependencyModulesToPaths().forEach((moduleName, modulePath) -> {
                    String packageName = toDotNotation(moduleName);
                    sha1s.putIfAbsent(packageName, new HashSet<>());
                    sha1s.get(packageName).add(dependency.getSha1() == null ? dependency.getAdditionalSha1() : dependency.getSha1());
                }));
        return sha1s;
    }
}
