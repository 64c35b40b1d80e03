/*
 * Runs one scan from start to end and returns a StatusCode that main turns into the exit value.
 * The resolution results feed two structures. The first is a flat dependency list, deduplicated by
 * sha1, that becomes the project sent to the service. The second is byFolder, which groups the
 * same records by normalized scan folder so that analyzeImpact can give each application only the
 * dependencies of its own folders. Files that no resolver reported are hashed and added from a
 * folder scan. Configuration errors, a failed resolution or a failed Artifactory scan end the run
 * before anything is sent.
 */
package org.lorlerix.agent;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.GsonBuilder;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.vulnerabilities.VulnerabilitiesAnalysis;
import unnamed.AnalysisConfig;
import unnamed.ArchiveReflectionAnalyzer;
import unnamed.DotNetAnalyzer;
import unnamed.NodeJsVulnerabilityAnalyzer;
import unnamed.AnalysisLevel;
import unnamed.ConsoleProgressReporter;
import unnamed.ProgressListener;
import unnamed.PythonRequirementsAnalyzer;

import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.enums.EuaOfflineMode;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.config.scan.config.RequestConfiguration;
import org.lorlerix.fs.scanOrigins.ViaMultiModuleAnalyzerScanOrigin;
import org.lorlerix.fs.scanOrigins.artifactory.ArtifactoryScanOrigin;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.Statistics;
import org.lorlerix.statistics.SummaryStatistics;
import org.lorlerix.statistics.StatisticsTypes.GeneralStatistics;
import org.lorlerix.utils.ExtensionUtils;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.StatusCode;

/**
 * The program's start: reads the configuration, resolves the dependencies of the scan folders,
 * and sends them to the service as one project, with the projects of the Artifactory scan when
 * artifactory.enableScan is set, or writes the update request to a file when offline. Ends with
 * the summary of the timed steps. With -analyzeMultiModule it only writes the multi-module setup
 * file and ends with that scan's status.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        // The exit code of the process is the numeric value of the status that run returns.
        System.exit(run(args).getValue());
    }

    public static StatusCode run(String[] args) {
        // Times only the configuration parsing and the start message; each later step keeps its
        // own statistic.
        long start = System.currentTimeMillis();
        FSAConfigurationManager config = new FSAConfigurationManager(args);
        config.printStatisticsStartMessage();
        config.setElapsedTime(System.currentTimeMillis() - start);

        // Any configuration error stops the run here with ERROR, before resolution starts, so
        // nothing is scanned or sent.
        List<String> errors = config.getErrors();
        if (!errors.isEmpty()) {
            errors.forEach(error -> System.err.println("Error: " + error));
            return StatusCode.ERROR;
        }
        // The multi-module setup mode skips both resolution and sending, and returns the status of
        // that scan.
        if (config.isSetUpMultiModuleFile()) {
            return new ViaMultiModuleAnalyzerScanOrigin(config).scan();
        }

        Statistics resolution = new GeneralStatistics("Dependency Resolution");
        resolution.startStatisticLog();
        List<DependencyInfo> dependencies = new ArrayList<>();
        DependencyResolutionService resolutionService = new DependencyResolutionService(config.getPropertiesMap());
        List<ResolutionResult> results = resolutionService.resolveDependencies(config.getDependencyDirs());
        // Keys are folderKey values, so two spellings of one folder share an entry: when run from
        // /work, both "libs" and "/work/libs/" map to "/work/libs".
        Map<String, List<DependencyInfo>> byFolder = new HashMap<>();
        for (ResolutionResult result : results) {
            // Each resolved project's dependencies go into both the flat list and the entry for
            // the result's top-level folder.
            result.getResolvedProjects().keySet().forEach(project -> {
                dependencies.addAll(project.getDependencies());
                byFolder.computeIfAbsent(folderKey(result.getTopLevelFolder()), k -> new ArrayList<>()).addAll(project.getDependencies());
            });
        }
        // resolvedSha1s also walks the children, so a scanned file equal to any transitive
        // dependency is not added again; knownSha1s starts as a copy and grows with each scanned
        // file that is added.
        Set<String> resolvedSha1s = new HashSet<>();
        collectSha1s(dependencies, resolvedSha1s);
        Set<String> knownSha1s = new HashSet<>(resolvedSha1s);
        Map<String, DependencyInfo> scanned = new HashMap<>();
        for (String folder : config.getDependencyDirs()) {
            List<DependencyInfo> files = scanFolderFiles(config, folder, results, resolvedSha1s, scanned);
            // Set.add returns false for a sha1 already present, so a jar with sha1 X found under
            // folders A and B is added to the flat list once, while each folder's byFolder entry
            // still gets its own record.
            files.stream().filter(file -> knownSha1s.add(file.getSha1())).forEach(dependencies::add);
            byFolder.computeIfAbsent(folderKey(folder), k -> new ArrayList<>()).addAll(files);
        }
        resolution.endStatisticLog(CompletionStatus.COMPLETED);
        // Checked after the resolution step is closed, so that its timing appears in the printed
        // summary; a failure recorded by the handler returns ERROR with nothing sent.
        if (FailErrorLevelHandler.getInstance().isFailed()) {
            System.err.println("Error: the dependency resolution failed (failErrorLevel=ALL); nothing was sent");
            System.out.println(SummaryStatistics.getInstance());
            return StatusCode.ERROR;
        }

        RequestConfiguration request = config.getRequest();
        AgentProjectInfo project = new AgentProjectInfo();
        // The project has an empty group, the configured project name as artifactId, and version
        // 1.0; send later uses that artifactId as the project name.
        project.setCoordinates(new Coordinates("", request.getProjectName(), "1.0"));
        project.setDependencies(dependencies);
        // the "dep" step of an offline effective-usage run only collects the dependencies
        if (config.getPropertyAsBoolean("enableImpactAnalysis")
                && !EuaOfflineMode.DEP.toString().equals(config.getPropertyAsString("euaOffline"))) {
            // Runs before the Artifactory scan and the send, so the results it attaches to the
            // dependency records are already on the project when it goes out.
            analyzeImpact(config, project, resolutionService, results, byFolder);
        }
        // List.of is immutable, so it is copied into an ArrayList that allows the Artifactory
        // projects to be appended after the resolved one.
        List<AgentProjectInfo> projects = new ArrayList<>(List.of(project));
        if (config.getAgent().isArtifactoryEnableScan()) {
            ArtifactoryScanOrigin artifactory = new ArtifactoryScanOrigin(config);
            // A failed Artifactory scan stops the whole run, so the resolved project is not sent
            // either.
            if (artifactory.scan() != StatusCode.SUCCESS) {
                System.err.println("Error: " + artifactory.getScanOriginName() + " could not connect to " + config.getAgent().getArtifactoryUrl());
                System.out.println(SummaryStatistics.getInstance());
                return StatusCode.ERROR;
            }
            projects.addAll(artifactory.getProjectsDetails().getProjects());
        }

        // The summary is printed whatever send returns.
        StatusCode status = send(config, projects);
        System.out.println(SummaryStatistics.getInstance());
        return status;
    }

    /**
     * Each file under the scan folder matching the includes and none of the excludes (the
     * configuration's, and the resolvers' of that folder) becomes a dependency, unless a resolver
     * already gave its sha1; a file met under an earlier folder keeps its dependency (scanned).
     */
    static List<DependencyInfo> scanFolderFiles(FSAConfigurationManager config, String folder, List<ResolutionResult> results,
                                                Set<String> resolvedSha1s, Map<String, DependencyInfo> scanned) {
        List<DependencyInfo> found = new ArrayList<>();
        // A missing path, or a path to a plain file, gives an empty list rather than an error.
        if (!new File(folder).isDirectory()) {
            return found;
        }
        Object includes = config.getPropertiesMap().get("includes");
        // The includes property is used only when it is a String array; any other value, or no
        // value, falls back to ExtensionUtils.INCLUDES.
        String[] include = includes instanceof String[] ? (String[]) includes : ExtensionUtils.INCLUDES;
        List<String> excludes = new ArrayList<>(Arrays.asList(config.getPropertyAsString("excludes").split("[,;\\s]+")));
        excludes.removeIf(String::isEmpty);
        // Only resolvers whose top-level folder normalizes to this same folder add their excludes,
        // so one folder's resolver rules do not hide files in another folder.
        results.stream().filter(r -> folderKey(folder).equals(folderKey(r.getTopLevelFolder()))).forEach(r -> excludes.addAll(r.getExcludes()));
        DependencyInfoFactory factory = new DependencyInfoFactory();
        // Symbolic links are followed only when followSymbolicLinks holds Boolean.TRUE; the string
        // "true" does not count.
        for (String path : new FilesScanner().getDirectoryContentWithAbsolutePath(folder, include, excludes.toArray(new String[0]),
                true, Boolean.TRUE.equals(config.getPropertiesMap().get("followSymbolicLinks")))) {
            File file = new File(path);
            // scanned is shared across folders and keyed by the normalized file path, so a file
            // reached from two overlapping scan folders is hashed once and both folders get the
            // same record.
            DependencyInfo dependency = scanned.computeIfAbsent(folderKey(path),
                    key -> factory.createDependencyInfo(file.getParentFile(), file.getName()));
            // Records whose hash failed have no sha1 and are dropped, as are files that a resolver
            // already reported.
            if (dependency.getSha1() != null && !resolvedSha1s.contains(dependency.getSha1())) {
                found.add(dependency);
            }
        }
        return found;
    }

    /**
     * Goes depth-first through the dependency tree; a null sha1 is skipped, but the children of
     * that dependency are still visited.
     */
    private static void collectSha1s(Collection<DependencyInfo> dependencies, Set<String> sha1s) {
        for (DependencyInfo dependency : dependencies) {
            if (dependency.getSha1() != null) {
                sha1s.add(dependency.getSha1());
            }
            collectSha1s(dependency.getChildren(), sha1s);
        }
    }

    /**
     * Normalization is lexical: "." and ".." segments are removed but symbolic links are not
     * resolved, so a linked path and its target give different keys.
     */
    private static String folderKey(String folder) {
        return Paths.get(folder).toAbsolutePath().normalize().toString();
    }

    /**
     * The effective-usage analysis of each application of the configuration, with the
     * dependencies found in its folders; the results stay on those dependencies and go out with
     * the inventory.
     */
    private static void analyzeImpact(FSAConfigurationManager config, AgentProjectInfo project, DependencyResolutionService resolution,
                                      List<ResolutionResult> results, Map<String, List<DependencyInfo>> byFolder) {
        Statistics step = new GeneralStatistics("Effective Usage Analysis");
        step.startStatisticLog();
        RequestConfiguration request = config.getRequest();
        // One server object over the whole resolved project serves every application.
        FSAgentServer server = new FSAgentServer(project, new LorlerixService(config.getSender().getServiceUrl()),
                request.getApiKey(), request.getUserKey());
        boolean failed = false;
        for (Map.Entry<String, Set<String>> app : config.getAppPathsToDependencyDirs().entrySet()) {
            // The defaultKey entry is not an application path, so it gets no analysis.
            if (app.getKey().equals("defaultKey")) {
                continue;
            }
            // An application's dependencies are the byFolder records of its folders; a folder with
            // no entry adds nothing, so the analysis can run with an empty list.
            Set<String> folders = app.getValue().stream().map(Main::folderKey).collect(Collectors.toSet());
            List<DependencyInfo> appDependencies = new ArrayList<>();
            folders.forEach(folder -> appDependencies.addAll(byFolder.getOrDefault(folder, Collections.emptyList())));
            // The resolver language is the first non-null euaLanguage, in result order, among the
            // results whose top-level folder belongs to this application.
            ViaLanguage language = analysisLanguage(config.getPropertyAsString("iaLanguage"), app.getKey(),
                    results.stream().filter(r -> folders.contains(folderKey(r.getTopLevelFolder()))).map(resolution::euaLanguage)
                            .filter(Objects::nonNull).findFirst().orElse(null));
            // Each application gets its own new temporary work folder.
            AnalysisConfig analysisConfig = analysisConfig(config);
            VulnerabilitiesAnalysis analyzer = language == null ? null : analyzer(language, analysisConfig, new ConsoleProgressReporter());
            // A missing language, or one with no case in analyzer, marks the step failed and moves
            // on to the next application.
            if (analyzer == null) {
                System.err.println("Error: no effective usage analysis for " + app.getKey() + (language == null ? "" : " (" + language + ")"));
                failed = true;
                continue;
            }
            // The four fixed keys are put in after the euaCx parameters, so they replace any entry
            // of the same name there.
            Map<String, String> options = new HashMap<>(config.getEuaCxParameters());
            options.put("appPath", app.getKey());
            options.put("analyzeFrameworks", config.getPropertyAsString("analyzeFrameworks"));
            options.put("analyzeFrameworksReference", config.getPropertyAsString("analyzeFrameworksReference"));
            options.put("viaDebug", config.getPropertyAsString("viaDebug"));
            Collection<String> issues = analyzer.runAnalysis(server, appDependencies, options);
            issues.forEach(issue -> System.out.println("Effective usage analysis of " + app.getKey() + ": " + issue));
            // Any reported issue marks the step FAILED, but the loop goes on and the run still
            // sends the inventory.
            failed |= !issues.isEmpty();
        }
        step.endStatisticLog(failed ? CompletionStatus.FAILED : CompletionStatus.COMPLETED);
    }

    /** iaLanguage when set, else the resolvers' language, else the kind of the application file. */
    static ViaLanguage analysisLanguage(String iaLanguage, String appPath, ViaLanguage resolverLanguage) {
        // A case-insensitive match on the enum's text wins; a null or unknown iaLanguage falls
        // through, since equalsIgnoreCase(null) is false.
        for (ViaLanguage language : ViaLanguage.values()) {
            if (language.toString().equalsIgnoreCase(iaLanguage)) {
                return language;
            }
        }
        if (resolverLanguage != null) {
            return resolverLanguage;
        }
        // Only the last path element is checked, in lower case: "/srv/App.WAR" gives "app.war" and
        // JAVA, and "Pipfile" gives "pipfile" and PYTHON; any other name returns null.
        String name = new File(appPath).getName().toLowerCase();
        if (name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".ear") || name.endsWith(".tar")) {
            return ViaLanguage.JAVA;
        } else if (name.endsWith(".dll")) {
            return ViaLanguage.DOTNET;
        } else if (name.equals("requirements.txt") || name.equals("setup.py") || name.equals("pipfile")) {
            return ViaLanguage.PYTHON;
        } else if (name.equals("package.json")) {
            return ViaLanguage.JAVA_SCRIPT;
        }
        return null;
    }

    /**
     * The analyzer of a language. Each language's analyzer joins here with its case:
     * JAVA ArchiveReflectionAnalyzer, DOTNET DotNetAnalyzer, PYTHON PythonRequirementsAnalyzer,
     * JAVA_SCRIPT NodeJsVulnerabilityAnalyzer, each built with (analysisConfig, listener).
     */
    static VulnerabilitiesAnalysis analyzer(ViaLanguage language, AnalysisConfig analysisConfig, ProgressListener listener) {
        switch (language) {
            case PYTHON:
                return new PythonRequirementsAnalyzer(analysisConfig, listener);
            case JAVA:
                return new ArchiveReflectionAnalyzer(analysisConfig, listener);
            case DOTNET:
                return new DotNetAnalyzer(analysisConfig, listener);
            case JAVA_SCRIPT:
                return new NodeJsVulnerabilityAnalyzer(analysisConfig, listener);
            // Any other language returns null, which analyzeImpact reports as an error for that
            // application.
            default:
                return null;
        }
    }

    /**
     * A fresh work folder; the level from the euaCxAnalysisLevel option (CallGraphAnalysis or
     * ReflectionAnalysis).
     */
    private static AnalysisConfig analysisConfig(FSAConfigurationManager config) {
        try {
            // The folder is created in the system temporary directory with the prefix eua.
            AnalysisConfig analysisConfig = new AnalysisConfig(Files.createTempDirectory("eua").toString());
            String level = config.getEuaCxParameters().get("euaCxAnalysisLevel");
            if (level != null) {
                // AnalysisLevel.valueOf needs the exact constant name and throws
                // IllegalArgumentException for any other text.
                analysisConfig.analysisLevel = AnalysisLevel.valueOf(level);
            }
            return analysisConfig;
        } catch (IOException e) {
            // Wrapped as an unchecked exception, a failure to create the folder escapes both
            // analyzeImpact and run.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sends each project, the resolvers' one first, the same way; offline, their requests are
     * written as one.
     */
    private static StatusCode send(FSAConfigurationManager config, List<AgentProjectInfo> projects) {
        RequestConfiguration request = config.getRequest();
        // One service client is shared by every project, while each project gets its own
        // FSAgentServer.
        LorlerixService service = new LorlerixService(config.getSender().getServiceUrl());
        Statistics sending = new GeneralStatistics("Update Inventory");
        sending.startStatisticLog();
        try {
            UpdateInventoryRequest offlineRequest = null;
            for (AgentProjectInfo project : projects) {
                FSAgentServer server = new FSAgentServer(project, service, request.getApiKey(), request.getUserKey());
                List<DependencyInfo> dependencies = project.getDependencies();
                String name = project.getCoordinates().getArtifactId();
                // Online, each project is a separate request; if one fails, the projects before it
                // have already been sent.
                if (!config.getOffline().isOffline()) {
                    server.sendDependencies(dependencies, request.getProductName(), name);
                } else if (offlineRequest == null) {
                    // Only the first project's offline request carries the product, with the token
                    // preferred over the name; later projects are built with a null product and
                    // only their project lists are appended, so the file holds a single request.
                    String product = request.getProductToken() != null ? request.getProductToken() : request.getProductName();
                    offlineRequest = server.getOffline(dependencies, product, name);
                } else {
                    offlineRequest.getProjects().addAll(server.getOffline(dependencies, null, name).getProjects());
                }
            }
            // This is still null when online, so the file is written only in offline mode.
            if (offlineRequest != null) {
                String file = config.getOffline().getRequestFile();
                // newBufferedWriter truncates an existing file, so any earlier request file is
                // replaced.
                try (Writer writer = Files.newBufferedWriter(Paths.get(file), StandardCharsets.UTF_8)) {
                    new GsonBuilder().setPrettyPrinting().create().toJson(offlineRequest, writer);
                } catch (IOException e) {
                    // Two common causes get a short reason, and the original exception stays
                    // attached as the cause.
                    String why = e instanceof NoSuchFileException ? "its folder does not exist"
                            : e instanceof AccessDeniedException ? "permission denied" : e.toString();
                    throw new IOException("Could not write the offline request file " + file + ": " + why, e);
                }
                System.out.println("Offline update request written to " + file);
            }
            sending.endStatisticLog(CompletionStatus.COMPLETED);
            return StatusCode.SUCCESS;
        } catch (WssServiceException | IOException e) {
            sending.endStatisticLog(CompletionStatus.FAILED);
            System.err.println("Error: " + e.getMessage());
            return StatusCode.ERROR;
        }
    }
}
