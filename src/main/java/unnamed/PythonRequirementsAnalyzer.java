/*
 * Finds which vulnerable library elements a Python pip project can reach. It maps each
 * dependency's module folders to its SHA1, prepares a Python environment, runs the extracted
 * DotsExporter.py script to write call-graph dots, and scans those dots for entry modules.
 * buildEntryMap sets workDir, outputPath and sourceRoot, and parseFile reads them later when
 * module files are parsed. After the scan, reportMissingSources finds each vulnerable element's
 * module file and nested types with the Python AR parser and rewrites the element's name into a
 * "file@&type*name" form. Elements it cannot locate are recorded as failures. filterByModules
 * keeps only elements whose module was reached, and walkCallGraph with recordTraces turns
 * call-graph edges into merged node sets that link a requirement to an entry module.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.analysis.vulnerabilities.BadElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class PythonRequirementsAnalyzer extends AbstractVulnerabilityAnalyzer {

    /**
     * First dotted segments that resolveElementPath drops and retries without, compared in lower
     * case, so "Src.pkg.mod" is retried as "pkg.mod".
     */
    private static final List<String> SOURCE_ROOT_NAMES = Lists.newArrayList("src", "lib");

    private LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * Module name to absolute install path for every dependency. buildEntryMap rebuilds it on each
     * call and writes it to site_packages.json for the exporter.
     */
    private Map<String, String> modulePaths;
    /**
     * Lies in the "out" folder next to the dots folder, and is passed to the exporter with "-s".
     */
    private String sitePackagesJsonPath;

    /**
     * The parser from the factory is cast to PythonArParser, so it must be that type. It gets the
     * same interpreter and pip commands that buildEntryMap later uses.
     */
    public PythonRequirementsAnalyzer(AnalysisConfig config, ProgressListener progressListener) {
        super(config, progressListener);
        reporter = new PythonCallGraphAnalyzer();
        reportWriter = AbstractArParser.getParser(Language.Python);
        ((PythonArParser) reportWriter).pythonPath = pythonPath();
        ((PythonArParser) reportWriter).pipPath = pipCommandPath();
    }


    /**
     * Compares the lower-cased os.name with "win". The result chooses between cmd/.bat and sh/.sh
     * commands.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }


    /**
     * A configured "python.path" wins. Otherwise CommandResolver picks between "python" and
     * "python3".
     */
    private String pythonPath() {
        return config.get("python.path")
                .orElse(defaultPythonCommand());
    }

    /**
     * Same lookup as pythonPath, using the "python.pipPath" key and the "pip"/"pip3" candidates.
     */
    private String pipCommandPath() {
        return config.get("python.pipPath")
                .orElse(defaultPipCommand());
    }

    private static String defaultPipCommand() {
        return CommandResolver.resolve("pip", "pip3");
    }

    private static String defaultPythonCommand() {
            return CommandResolver.resolve("python", "python3");
    }


    @Override
    protected final Map<Path, String> mapSystemPaths(Collection<DependencyInfo> dependencies) {
        // Keys are absolute module paths and values are the owning dependency's SHA1. Entries with
        // blank paths are skipped, and a later dependency with the same path overwrites an earlier
        // one. The dotted-name test uses moduleNameOf(dep), the dependency's first module key, not
        // the key of the entry being mapped.
        HashMap<Path, String> result = new HashMap<>();
        dependencies.stream().forEach(dep -> dep.getDependencyModulesToPaths().entrySet().forEach(e -> {
            if (StringUtils.isNotBlank(e.getValue())){
                // For a dotted module, the trailing first segment is removed from the path before
                // the module's relative path is added back. For example, module "a.b" at
                // "/site/a" gives "/site" joined with "a/b".
                if (moduleNameOf(dep).contains(".")){
                    String firstModuleSegment = moduleNameOf(dep).split("\\.")[0];
                    String absolutePath = Paths.get(e.getValue()).toAbsolutePath().toFile().toString();
                    // A plain string suffix test. "/site/a" with segment "a" becomes "/site/", and
                    // a path that does not end with the segment is kept whole.
                    String trimmedPath = absolutePath.endsWith(firstModuleSegment)
                            ? absolutePath.substring(0, absolutePath.length() - firstModuleSegment.length())
                            : absolutePath;
                    String moduleAsRelativeFile = moduleNameOf(dep).replace(".", File.separator);
                    Path path = Paths.get(trimmedPath, moduleAsRelativeFile);
                    result.put(path, dep.getSha1());
                }else{
                    result.put(Paths.get(e.getValue()).toAbsolutePath(), dep.getSha1());
                }
            }
        }));
        return result;
    }


    /**
     * Takes the first key in the dependency's module map, in that map's iteration order. When the
     * map is empty it falls back to the artifact id.
     */
    private static String moduleNameOf(DependencyInfo dep) {
        return dep.getDependencyModulesToPaths().size() > 0 ?
                dep.getDependencyModulesToPaths().keySet().iterator().next()
                : dep.getEuaArtifactId();
    }

    @Override
    protected final String getTargetType() {
        return "pip-requirements";
    }

    @Override
    protected final boolean allowsSystemPath() {
        return false;
    }

    @Override
    protected final boolean shouldInclude(AnalysisVulnerabilityElements vulnerabilities, String vulnerabilityName, DependencyInfo dependency) {
        // The base decision is taken before blank-path modules are pruned. The pruning changes
        // only the dependency's map, which later steps such as mapSystemPaths then see without
        // those modules.
        boolean result = super.shouldInclude(vulnerabilities, vulnerabilityName, dependency);
        List<String> brokenArtifacts = new LinkedList<>();
        if (!dependency.getDependencyModulesToPaths().isEmpty()){

            for (Map.Entry<String, String> e : dependency.getDependencyModulesToPaths().entrySet()){
                String envPath = e.getValue();
                if(StringUtils.isBlank(envPath)) {
                    brokenArtifacts.add(e.getKey());
                    logger.error(MessageCode.EUA010, "(artifactId:" + moduleNameOf(dependency) + ", module: "
                                    + e.getKey() + ")",
                            dependency.getSha1());
                }
            }
            // Removal happens after the loop, so the map is not changed while its entries are
            // being iterated.
            brokenArtifacts.forEach(dependency.getDependencyModulesToPaths()::remove);
        }
        return result;
    }


    @Override
    protected final Path resolvePath(Path path) {
        // Returns the folder that holds the given file or module path.
        return path.toFile().getParentFile().toPath();
    }


    @Override
    protected final String getWorkDirName() {
        return "@";
    }


    @Override
    protected final void analyzeDependencies(Collection<DependencyInfo> dependencies, Utils utils, Path entry, AnalysisVulnerabilityElements vulnerabilities, GlobalVulnerabilityAnalysisResult report) { }

    @Override
    public final boolean shouldSkip(File entry) {
        // Taken (see isSupportedFile): the application's requirements.txt or setup.py, folders and
        // existing files.
        return entry.getName().endsWith("requirements.txt")
                || entry.getName().endsWith("setup.py")
                || entry.isDirectory()
                || Paths.get(entry.getPath()).toFile().exists()
                || Paths.get(entry.getPath(), ".py").toFile().exists();
    }

    @SneakyThrows
    @Override
    public final Map<SourceModule, Set<String>> buildEntryMap(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerabilities, String classPath, String dotsDirName, File dataRoot, DotGraphCache cache, Map<Path, String> systemPaths) {
        Pair<String, String> paths = new Pair<>(pythonPath(), pipCommandPath());
        String pythonPath = paths.first;


        // workDir and outputPath both point at the folder the bundled Python resources were
        // extracted to. Only .py, .txt, .bat and .sh files are extracted.
        outputPath = workDir = pathResolver.extractResources(config.rootPath, logger, Language.Python.toString(), "python", "../python/python", s -> s.endsWith(".py")
                || s.endsWith(".txt")
                || s.endsWith(".bat")
                || s.endsWith(".sh"));

        // The exporter writes the dots where findEntryClasses reads them; dataRoot is the project.
        File dotsDir = new File(config.getSettings());
        // Canonicalizing resolves the "..", so "out" is a sibling of the dots folder.
        File out = Paths.get(dotsDir.getCanonicalPath(), "../out").toFile().getCanonicalFile();
        dotsDir.mkdirs();
        out.mkdirs();

        // Installs virtualenv for the user, creates "venv" inside workDir, then runs the platform
        // install script. The .bat gets the pip path, and install.sh gets both the interpreter and
        // pip paths. The joined strings are only logged; each process gets its arguments as an
        // array.
        if (enableCache){
            String installPython = pythonPath();
            String pipPath = pipCommandPath();
            String pip = installPython + " -m pip install --user virtualenv";
            String workingPath = workDir.toString();
            LoggerQueueSingleton.getInstance().log("Install virtual env: " + workingPath + " " + pip);
            new ProcessRunner(workingPath, new String[]{installPython, "-m", "pip", "install", "--user", "virtualenv"}).execute();

            String venv = installPython + " -m virtualenv venv";
            LoggerQueueSingleton.getInstance().log("Install venv: " + workingPath + " " + venv);
            new ProcessRunner(workingPath, new String[]{installPython, "-m", "virtualenv", "venv"}).execute();

            String[] installScript = isWindows() ?
                    new String[]{Paths.get(workingPath, "install.bat").toFile().getCanonicalPath(), pipPath} :
                    new String[]{"sh", "install.sh", installPython, pipPath};
            LoggerQueueSingleton.getInstance().log("Activate venv: " + workingPath + " " + Arrays.toString(installScript));
            new ProcessRunner(workingPath, installScript).execute();

        }


        // sourceRoot, data/imports.json beside "out", is passed to every parseFile call.
        sitePackagesJsonPath = Paths.get(out.getCanonicalPath(), "site_packages.json").toString();
        sourceRoot = Paths.get(out.getCanonicalPath(), "../data/imports.json").toString();

        modulePaths = new HashMap<>();
        // Paths are made absolute against the current directory. If two dependencies declare the
        // same module name, the later one overwrites the earlier.
        dependencies.forEach(dep -> dep.getDependencyModulesToPaths().forEach((key, value) -> modulePaths.put(key, new File(value).getAbsolutePath())));
        try (Writer writer = new FileWriter(sitePackagesJsonPath)) {
            new GsonBuilder().setPrettyPrinting().create().toJson(modulePaths, writer);
        }

        // run the dots exporter to create call graphs
        String args = " -d " + dataRoot.getCanonicalPath() + " -e "
                + dotsDir.getCanonicalPath() +" -s " + sitePackagesJsonPath;
        // The exporter script comes from the extracted resources under sources/imprecise_analysis.
        String dotsExporter = Paths.get(workDir.toString(), "sources", "imprecise_analysis", "DotsExporter.py").toFile().getCanonicalPath();


        String[] runParams;
        if(isWindows()){
            String activationScript = Paths.get(workDir.toString(), "venv/Scripts/activate.bat").toString();
            String command = activationScript + " && set PYTHONPATH=" + workDir + " && \"" +  pythonPath + "\" " + dotsExporter + args;
            // cmd runs the chain, so the activation and PYTHONPATH apply to the exporter.
            runParams = new String[]{"cmd", "/c", command};
        }else{
            // The interpreter path is single-quoted so a path with spaces stays one shell word.
            String command = "export PYTHONPATH=" + workDir + " && " +
                    "'" + pythonPath + "' " + dotsExporter + args;
            String[] fileContent = new String[]{
                    "#!/bin/bash",
                    ". ./venv/bin/activate",
                    command
            };

            Path exporterScriptPath = Paths.get(workDir.toString(), "run_exporter.sh");
            // The script sources venv/bin/activate from workDir, which is also the process's
            // working directory.
            Files.write(exporterScriptPath, Arrays.asList(fileContent), StandardCharsets.UTF_8);

            runParams = new String[]{"sh", exporterScriptPath.toFile().getCanonicalPath()};
        }
        logger.log("Dot Exporter: executing in " + workDir + ". Args= " + String.join(" ", runParams));

        ProcessRunner runner = new ProcessRunner(workDir.toString(), runParams);
        // A nonzero exit throws and stops the scan, with the captured output in the message. On
        // success that output is only logged.
        int exitValue =  runner.execute();
        String stdOut = runner.output;

        if(exitValue == 0) {
            if (!Strings.isNullOrEmpty(stdOut)){
                LoggerQueueSingleton.getInstance().log("Dot Exporter: " + stdOut);
            }
        } else {
                throw new RuntimeException(String.format("Failed while extracting dots from project files.%n process exit-code: %d%n process err output: %s",
                        exitValue, stdOut));
            }
        logger.log("Dot Exporter: dots in folder " + dotsDir.getCanonicalPath() + " : " +  dotsDir.listFiles().length);


            // config.getSettings() is the same dots folder the exporter wrote into with "-e".
            Map<SourceModule, Set<String>> entryClasses = findEntryClasses(cache, config.getSettings(), systemPaths);

            // Runs after the entry scan. It rewrites element names in place and records elements
            // it could not locate, so later steps see the rewritten names.
            reportMissingSources(vulnerabilities, systemPaths);
            return entryClasses;
        }

    @Override
    protected final Set<String> getImpreciseEntities(Map<SourceModule, Set<String>> entries){
        // Union of the source files resolved for every entry module. Duplicate paths collapse in
        // the set.
        Set<String> sourceFiles = new HashSet<>();
        for (SourceModule module : entries.keySet()) {
            sourceFiles.addAll(resolveSourceFiles(module, entries.get(module)));
        }
        return sourceFiles;
    }

    private static Set<String> resolveSourceFiles(SourceModule module, Set<String> sources) {
        Set<String> sourceFiles = new HashSet<>();
        // A module that is itself a .py file stands for its own source, and its listed sources are
        // ignored.
        if (module.getPath().toString().endsWith(".py")){
            sourceFiles.add(module.getPath().toString());
        }else{
            Path modulePath = module.getPath();
            for (String source : sources) {
                File sourceFile = resolveFile(modulePath, source);
                // Sources that resolve to no existing file are dropped.
                if (sourceFile.exists()){
                    sourceFiles.add(sourceFile.toString());
                }
            }
        }

        return sourceFiles;
    }

    /**
     * If the path does not exist as given, tries ever shorter suffixes of it under base. For
     * "x/y/z.py" it tries base/x/y/z.py, then base/y/z.py, then base/z.py, and the first existing
     * one wins. If none exists, the original file is returned and callers must check exists().
     */
    private static File resolveFile(Path base, String filePath){
        File result = new File(filePath);
        if (!result.exists()) {
            // Escaping the separator makes the regex match a literal "/" or "\".
            String[] pathParts = filePath.split("\\" + File.separator);
            for (int i = 0; i < pathParts.length; i++) {
                String innerPath = StringUtils.join(pathParts, File.separator, i, pathParts.length);
                File withInnerPath = new File(base.toString() + File.separator + innerPath);
                if (withInnerPath.exists()){
                    return withInnerPath;
                }
            }
        }

        return result;
    }

    @Override
    public final int getMaxDepth() {
        return 5;
    }

    @Override
    public final boolean supportsIncremental() {
        return false;
    }

    @Override
    public final boolean isNonEmptyFile(File dotFile) {
        // True only for an existing folder or .py file. Any exception during the checks also
        // counts as invalid.
        boolean valid = false;
        try {
            if (dotFile.exists()) {
                valid = dotFile.isDirectory()
                         || dotFile.getName().endsWith(".py");
            }
        } catch (Exception e) {
            // do nothing, invalid file
        }
        return valid;
    }

    @Override
    public final Map<SourceModule, Set<String>> findEntryClasses(DotGraphCache graphCache, String dotsRoot, Map<Path, String> systemPaths) {


        DependencyScanner scanner = new DependencyScanner();
        return scanner.scanDirectory(dotsRoot, graphCache, systemPaths);
    }

    @Override
    protected final AnalysisVulnerabilityElements restrictElements(Collection<DependencyInfo> dependencies, Utils utils, AnalysisVulnerabilityElements vulnerabilities, Set<String> dotPaths, Set<String> entryClasses) {
        // dotPaths is not used. The entry classes serve directly as the module names to keep.
        return restrictToModules(dependencies, utils, vulnerabilities, entryClasses);
    }

    @Override
    public final AnalysisVulnerabilityElements restrictToModules(Collection<DependencyInfo> dependencies, Utils utils, AnalysisVulnerabilityElements vulnerabilities, Collection<String> modules) {
        return filterByModules(vulnerabilities, modules, dependencies, utils);
    }

    private static AnalysisVulnerabilityElements filterByModules(AnalysisVulnerabilityElements toFilter, Collection<String> moduleNames, Collection<DependencyInfo> dependencies, Utils utils) {
        // Used only to test whether an element's SHA1 belongs to a dependency in this scan.
        Map<String, List<DependencyInfo>> relevantDependencies = utils.groupBySha1(dependencies);
        AnalysisVulnerabilityElements result = new AnalysisVulnerabilityElements();
        for (String dependencyId : toFilter.getSha1ToElements().keySet()) {
            for (AnalysisLibVulnerableElement vuln : toFilter.getSha1ToElements().get(dependencyId)) {
                if (!relevantDependencies.containsKey(vuln.getSha1())) //Filter out elements of dependencies which are not used in this scan
                    continue;
                AnalysisLibVulnerableElement elementCopy = filterElement(vuln, moduleNames);
                // Copies left with no matching element are dropped, and an output key is created
                // only when its first copy is added.
                if (elementCopy.getElements().size() > 0) {
                    if (!result.getSha1ToElements().containsKey(dependencyId))
                        result.getSha1ToElements().put(dependencyId, new HashSet<>());
                    result.getSha1ToElements().get(dependencyId).add(elementCopy);
                }
            }
        }
        return result;
    }

    private static AnalysisLibVulnerableElement filterElement(AnalysisLibVulnerableElement toFilter, Collection<String> moduleNames) {
        // Builds a new object with the same SHA1, artifact id and vulnerability; only the element
        // list is filtered.
        AnalysisLibVulnerableElement filtered = new AnalysisLibVulnerableElement(toFilter.getSha1(), toFilter.getArtifactId());
        filtered.setVulnerability(toFilter.getVulnerability());
        for (VulnerableElement element : toFilter.getElements()){
            String elementName = element.getElement();
            if(elementName.contains("@")) {
                elementName = elementName.split("@")[0];
            }
            if (moduleNames.contains(elementName)){
                filtered.addElement(element);
            }
        }
        return filtered;
    }

    @Override
    protected final String stripVersion(String vulnerabilityName) {
        if(vulnerabilityName.contains("@")){
            vulnerabilityName = vulnerabilityName.substring(0, vulnerabilityName.indexOf("@"));
        }
        return vulnerabilityName;
    }

    @Override
    protected final GraphPathFinder<String> createTraceFinder() {
        // Neighbours come from artifactClasses lookups. A node counts as a goal when its name ends
        // with the start, so start "mod.f" matches "pkg.mod.f".
        GraphPathFinder<String> finder = new GraphPathFinder<>(artifactClasses::get);
        finder.goalTest = (start, demand) -> demand.endsWith(start);
        return finder;
    }

    private void reportMissingSources(AnalysisVulnerabilityElements vulnerabilities, Map<Path, String> systemPaths){
        for (Collection<AnalysisLibVulnerableElement> elements : vulnerabilities.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement vuln : elements) {
                String sha1 = vuln.getSha1();
                Set<Path> sourceFilePaths = findSourceFilePaths(systemPaths, vuln);
                // Without any installed path for the SHA1, the whole vulnerability of that library
                // is marked FAILURE. Its elements are not examined.
                if (sourceFilePaths.isEmpty()){
                    getStatuses().putIfAbsent(vuln.getSha1(), new HashMap<>());
                    getStatuses().get(vuln.getSha1()).put(vuln.getVulnerability(), VulnerabilityAnalysisResult.Status.FAILURE);
                    logger.warn("Failed to locate library source files for elements of " + vuln.getVulnerability()
                            + ". Artifact: " + vuln.getArtifactId() + ", Artifact SHA1: " + sha1);
                }
                if (!sourceFilePaths.isEmpty()){
                    for (VulnerableElement el : vuln.getElements()) {
                        boolean reported = false;
                        Set<Pair<String, String>> replacements = new HashSet<>();
                        String elementName = el.getElement();
                        for (Path source : sourceFilePaths) {

                            ElementReference ref = resolveElementPath(source, elementName);
                            // Only an element found in its module is rewritten; one whose nested
                            // type is missing keeps its name and is reported below.
                            if (ref.found && (StringUtils.isBlank(ref.typeName) || ref.typeAccessible)) {
                                // Builds "<module file>@[&<types>]*<matched name>", for example
                                // "/site/pkg/mod.py@&A#B*pkg/mod". getElementClasses later reads
                                // the parts after "@" and "*".
                                String path = ref.path + "@";
                                if (ref.typeAccessible){
                                    path = path + "&" + ref.typeName;
                                }
                                path = path + "*" + ref.matchedName;
                                replacements.add(new Pair<>(elementName, path));
                                // The module file is the part before "@".
                                tempFiles.add(new File(path.substring(0, path.indexOf("@"))));
                            }
                            // Runs after every source path, each time with all replacements
                            // collected so far for this element.
                            VulnerableElementResolver.replaceElements(vuln, replacements);
                            if (ref.found &&
                                    (StringUtils.isBlank(ref.typeName) || ref.typeAccessible)) {
                                reported = true;
                            }
                        }
                        // The element matched under no source path, so its vulnerability is
                        // registered and a BadElement is recorded.
                        if (!reported) {
                            String vulnerability = vuln.getVulnerability();
                            registerVulnerability(sha1, vulnerability);
                            // Resolves the element again against the first path the set yields,
                            // only to get that attempt's syntax-error and parse-failure flags and
                            // its error text.
                            ElementReference info = resolveElementPath(sourceFilePaths.iterator().next(), elementName);
                            badElements.add(new BadElement(el, vuln.getArtifactId(), vuln.getVulnerability(),
                                    vuln.getSha1(), info.syntaxError, info.parseFailed));
                            String details;
                            if (info.errorMessage == null){
                                details =
                                        String.format("Couldn't find element %s of %s in its library source files " +
                                                        "[sha1: %s, library source files: %s]",
                                                el.getElement(), vulnerability,
                                                sha1, sourceFilePaths.stream().map(Path::toString).collect(Collectors.joining("; ")));
                            } else {
                                details =
                                        String.format("Couldn't find element %s of %s in its library source files " +
                                                        "[sha1: %s, library source files: %s] due to error in %s",
                                                el.getElement(), vulnerability, sha1,
                                                sourceFilePaths.stream().map(Path::toString).collect(Collectors.joining("; ")),
                                                info.errorMessage);
                            }

                            logger.error(MessageCode.EUA280, "", details);
                        }
                    }
                }
            }
        }
    }

    private static Set<Path> findSourceFilePaths(Map<Path, String> systemPaths, AnalysisLibVulnerableElement vuln) {
        Set<Path> sourceFilePaths = new HashSet<>();
        String sha1 = vuln.getSha1();
        for (Map.Entry<Path, String> entry : systemPaths.entrySet()) {
            // SHA1s are compared ignoring case. Every installed path of the library is returned,
            // and an empty set means none is known.
            if (entry.getValue().equalsIgnoreCase(sha1)) {
                sourceFilePaths.add(entry.getKey());
            }
        }
        return sourceFilePaths;
    }

    /**
     * Tries the dotted name as given first. If that fails, a leading "src" or "lib" segment is
     * dropped and the name tried again. If it still fails, the first segment is dropped when the
     * source path already ends with it. For "requests.api.get" under "/site/requests" that last
     * try looks up "api.get", and matchedName becomes "requests/api/get".
     */
    private ElementReference resolveElementPath(Path fullPath, String name){
        ElementReference result = resolveModuleFile(name, fullPath);
        if (!result.found && StringUtils.isNotBlank(name)){
            String[] nameParts = name.split("\\.", 2);
            String sourceRootName = nameParts[0];
            if (SOURCE_ROOT_NAMES.contains(sourceRootName.toLowerCase())){
                // try without the source root
                name = nameParts[1];
                result = resolveModuleFile(name, fullPath);
            }
            if (!result.found){
                // drop the leading module segment when the source path already ends with it
                String trimmed = stripLeadingSegment(name, fullPath);
                if (!Strings.isNullOrEmpty(trimmed)){
                    result = resolveModuleFile(trimmed, fullPath);
                    // matchedName keeps the full file-style name, even though the lookup used the
                    // shortened one.
                    result.matchedName = toFilePath(name);
                }
            }
        }
        return result;
    }


    /**
     * Returns the part after the first dot when the source path's text ends with the first
     * segment. It returns "" when the name has no dot or the suffix test fails.
     */
    private static String stripLeadingSegment(String name, Path source) {
        String[] split = name.split("\\.", 2);
        if (split.length == 2){
            String module = split[0];
            if (source.toString().endsWith(module)){
                return split[1];
            }
        }
        return "";
    }

    @Override
    protected final Set<String> getElementClasses(AnalysisLibVulnerableElement libElement) {
        // Expects the rewritten "file@...*name" form. fileName is the text before the last "@",
        // and name is the text after the last "*". Segments are dropped from the end of name until
        // fileName ends with name + ".py". For "/site/pkg/mod.py@*pkg/mod/Cls/f" this gives
        // "pkg/mod/Cls", then "pkg/mod", and the result is "pkg/mod.py".
        Set<String> fileNames = new HashSet<>();
        for (VulnerableElement element : libElement.getElements()) {
            String name = element.getElement();
            String fileName = null;
            if (name.contains("@")){
                fileName = name.substring(0, name.lastIndexOf("@"));
            }
            if (name.contains("*")){
                name = name.substring(name.lastIndexOf("*") + 1);
            }
            if (StringUtils.isNotBlank(fileName)){
                while (StringUtils.isNotBlank(name) && !fileName.endsWith(name + ".py")){
                    name = new File(name).getParent();
                }
            }
            fileNames.add(name + ".py");
        }
        return fileNames;
    }

    /**
     * "mod:Type" puts Type in the type chain first, as its innermost entry. If the module path
     * fails to parse, its last segment moves into the type chain and the shorter path is tried,
     * until a file parses or one segment is left. For "pkg/mod/A/B" where only pkg/mod.py parses,
     * typeName ends as "B#A".
     */
    private ElementReference resolveModuleFile(String element, Path fullPath) {
        ElementReference result = new ElementReference();
        StringBuilder typeName = new StringBuilder();
        if (element.contains(":")){
            String[] parts = element.split(":");
            element = parts[0];
            typeName = new StringBuilder("#" + parts[1]);
        }
        Optional<ARFile> module = Optional.empty();

        String filePath = toFilePath(element);

        result.path = filePath;


        // walk up the module path until a parsable file is found; dropped segments become nested type names
        while(!module.isPresent()){
            // When fullPath is itself a file, every step tests that same file.
            Path dir = toModuleFile(fullPath, result.path);
            if (Files.exists(dir)){
                result.path = dir.toString();

                module = parseFile(result);
            }
            if (module.isPresent()){
                result.found = true;
                result.matchedName = filePath;
            } else if (!isTopLevel(filePath)){
                typeName.append("#").append(lastSegment(filePath));
                filePath = dropLastSegment(filePath);
                result.path = filePath;
                continue;
            }

            break;
        }
        if (typeName.toString().contains("#")){
            // The leading "#" is dropped, so "#B#A" becomes "B#A".
            result.typeName = typeName.substring(1);
        }

        module.ifPresent(m -> {
            boolean typeAccessible = false;
            // typeAccessible stays false when there is no type chain. reportMissingSources treats
            // that case as a plain module match.
            if (result.typeName != null){
                typeAccessible = true;
                String[] segments = result.typeName.split("#");
                // The chain was collected innermost first, so reversing it lets the lookup go from
                // the module down: for "B#A", A is looked up first, then B inside A.
                ArrayUtils.reverse(segments);
                ARType type = m;
                for (String segment : segments) {
                    type = type.getAccessibleType(segment);
                    if (type == null){
                        typeAccessible = false;
                        break;
                    }
                }
            }
            result.typeAccessible = typeAccessible;
        });

        return result;
    }

    private static String dropLastSegment(String name) {
        return name.substring(0, name.lastIndexOf(File.separator));
    }

    private static String lastSegment(String name) {
        return name.substring(name.lastIndexOf(File.separator) + 1);
    }

    private static boolean isTopLevel(String name) {
        return !name.contains(File.separator);
    }

    private Optional<ARFile> parseFile(ElementReference ref){
        Optional<ARFile> module = Optional.empty();
        try {
            // outputPath and sourceRoot come from buildEntryMap.
            module = Optional.of(AbstractArParser.getParser(Language.Python).parseFile(ref.path, sourceRoot, outputPath.toFile()));
        }catch (NestedAnalysisException e){
            // A syntax error and any other failure set different flags, which end up in the
            // BadElement. Both return an empty Optional, so resolveModuleFile keeps walking up.
            ref.errorMessage = e.getCause().toString();
            ref.syntaxError = true;
            logger.error(MessageCode.EUA270, "",
                    String.format("Syntax error in file %s", e.getMessage()));
        } catch (Exception ex){
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            ref.parseFailed = true;
            ref.errorMessage = cause.toString();
            logger.error("File parse failed. Cause:\n" + cause.toString());
        }
        return module;
    }


    /**
     * Drops any ":Type" suffix and turns dots into separators: "pkg.mod:Cls" becomes "pkg/mod" on
     * Unix.
     */
    private static String toFilePath(String name) {
        if (name.contains(":")){
            name = name.split(":")[0];
        }
        return name.replace(".", File.separator);
    }

    private static Path toModuleFile(Path root, String module){
        if (root.toFile().isFile()){
            return root;
        }
        return Paths.get(root.toString(), module + ".py");
    }




    /**
     * One check at a time: the AR parsers, their caches and the lazily loaded files are shared.
     */
    @Override
    protected final synchronized Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement vuln,
                                                                                         int taskCount, float doneCount, String entryClass) {
        // writeReport runs before every check, under the same lock.
        writeReport();
        return reporter.checkVulnerability(vuln, taskCount, doneCount, entryClass);
    }

    @Override
    public final void walkCallGraph(List<String> requirements, Map<String, Set<String>> edges, Set<String> entryClasses,
                                          Set<Set<String>> vertices, Set<String> defects) {
        // The last requirement is the start of the walk. defects is not touched here.
        String root = requirements.get(requirements.size() - 1);
        Set<String> downstream = new HashSet<>();
        walkGraph(root, edges, downstream, false, null);
        // A random stub name gives every entry class one shared sink. These stub edges are added
        // to the caller's edges map.
        String stub = "STUB_" + new Random().nextInt(Integer.MAX_VALUE);
        entryClasses.forEach(e -> {
            edges.putIfAbsent(e, new HashSet<>());
            edges.get(e).add(stub);
        });
        Map<String, Set<String>> inverted = invertGraph(edges);
        Set<String> upstream = new HashSet<>();
        // Walks backwards from the stub, stepping only into nodes reached from the root. For R→A→E
        // and R→B with E an entry class, downstream is {R,A,E,B}, upstream is {stub,E,A,R}, and
        // the stored set is {R,A,E}.
        walkGraph(stub, inverted, upstream, true, downstream);
        Set<String> vertex = new HashSet<>(Sets.intersection(downstream, upstream));
        vertices.add(vertex);
    }

    /**
     * Reverses every edge. A node with no incoming edge in the input has no key in the result.
     */
    private static Map<String, Set<String>> invertGraph(Map<String, Set<String>> graph) {
        Map<String, Set<String>> inverted = new HashMap<>();
        for (String start : graph.keySet()) {
            for (String end : graph.get(start)) {
                inverted.putIfAbsent(end, new HashSet<>());
                inverted.get(end).add(start);
            }
        }
        return inverted;
    }


    /**
     * Recursive depth-first walk, with recursion depth up to the longest simple path. whiteList is
     * read only when onlyOnList is true, so null is accepted otherwise.
     */
    private void walkGraph(String start, Map<String, Set<String>> graph, Set<String> visitedNodes, boolean onlyOnList,
                           Set<String> whiteList) {
        visitedNodes.add(start);
        for (String next : graph.getOrDefault(start, Collections.emptySet())) {
            if ((!onlyOnList || whiteList.contains(next)) && !visitedNodes.contains(next)) {
                walkGraph(next, graph, visitedNodes, onlyOnList, whiteList);
            }
        }
    }

    @Override
    protected final void recordTraces(String dependencyId, Set<Set<String>> traces, AnalysisLibVulnerableElement libElement) {
        registerEntry(dependencyId, libElement);
        // The chained lookup expects the element and dependency entries that registerEntry is
        // called to set up.
        Set<Set<String>> existingTraces = elementTraces.get(libElement).get(dependencyId);
        assert traces.size() == 1;
        Set<String> trace = traces.iterator().next();
        Set<String> traceToExtend = null;
        for (Set<String> existing : existingTraces) {
            Set<String> intersection = Sets.intersection(existing, trace);
            // Merges into the first stored trace whose overlap with the new one is at least 80% of
            // either size. A new trace of 10 nodes sharing 8 with a stored trace of 20 qualifies,
            // since 8 ≥ 0.8 × 10.
            if (0.8 * trace.size() <= intersection.size() || 0.8 * existing.size() <= intersection.size()) {
                traceToExtend = existing;
                break;
            }
        }
        if (traceToExtend != null) {
            traceToExtend.addAll(trace);
        } else {
            // No close match exists, so the caller's trace set itself is stored.
            existingTraces.addAll(traces);
        }
        // Every stored trace, old or new, also gets the dependency id as a member.
        existingTraces.forEach(t -> t.add(dependencyId));
    }

}
