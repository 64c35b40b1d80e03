/*
 * Drives AbstractVulnerabilityAnalyzer.runAnalysis through StandInAnalyzer, which writes two
 * jdeps-style dot graphs in buildEntryMap before handing over to the base class, and answers every
 * precise check with a two-step trace. Before each test, a VendorServer stub starts on a free port
 * and serves vulnerabilities.json, keyed by lib.jar's SHA-1, to an FSAgentServer. The stub is
 * stopped after each test. The tests check the result left on the DependencyInfo and the inventory
 * that reaches the stub. They also check that a library found under two parents is analysed once
 * and that System.err is the same stream after a failed analysis. Test-scoped, pathless and
 * unsupported dependencies must be dropped.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.DependencyInfoFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.stubs.server.VendorServer;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The analysis driver and template through a stand-in language: its graphs are written as jdeps
 * would, its precise check reports the element it is asked about.
 */
class EffectiveUsageAnalysisTest {

    @TempDir
    Path dir;

    private HttpServer vendor;
    private FSAgentServer server;
    private DependencyInfo lib;

    /** Writes the module graphs of app.jar and lib.jar; the precise check confirms every rough path. */
    static class StandInAnalyzer extends AbstractVulnerabilityAnalyzer {
        /**
         * Holds the list given to buildEntryMap, so a test can see which dependencies reached
         * analysis; it stays null if buildEntryMap never runs.
         */
        Collection<DependencyInfo> analysed;

        StandInAnalyzer(AnalysisConfig config) {
            super(config, new ConsoleProgressReporter());
        }

        @Override
        protected String getTargetType() {
            return "jar";
        }

        @Override
        public boolean shouldSkip(File file) {
            return file.getName().endsWith(".jar");
        }

        @Override
        public Map<SourceModule, Set<String>> buildEntryMap(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements elements,
                                                            String classPath, String dotsDir, File target, DotGraphCache cache,
                                                            Map<Path, String> sha1s) {
            analysed = dependencies;
            try {
                Files.createDirectories(Path.of(dotsDir));
                // app.jar's only edge goes from app.Main to lib.Parser in lib.jar, and lib.jar's
                // only edge leaves for java.base, so lib.Other appears in no graph.
                Files.writeString(Path.of(dotsDir, "app.jar.dot"), "digraph \"app.jar\" {\n  \"app.Main\" -> \"lib.Parser (lib.jar)\";\n}\n");
                Files.writeString(Path.of(dotsDir, "lib.jar.dot"), "digraph \"lib.jar\" {\n  \"lib.Parser\" -> \"java.lang.Object (java.base)\";\n}\n");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Handing over to the base class after writing the files lets it build the entry map
            // from these two graphs.
            return super.buildEntryMap(dependencies, elements, classPath, dotsDir, target, cache, sha1s);
        }

        @Override
        protected Pair<GlobalVulnerabilityAnalysisResult, Boolean> buildCallGraph(AnalysisLibVulnerableElement element, int index,
                                                                                 float counter, String entryClass) {
            GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
            for (VulnerableElement vulnerable : element.getElements()) {
                AnalysisVulnerableElement found = new AnalysisVulnerableElement(vulnerable.getElement());
                AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(element.getVulnerability());
                trace.add(new AnalysisCodeInvocation("APPLICATION", entryClass + ".main", "app.jar", 3));
                trace.add(new AnalysisCodeInvocation("EXTENSION", vulnerable.getElement(), "lib.jar", 7));
                found.getVulnerableTraces().add(trace);
                // Results are keyed by the library's SHA-1, which is how they are matched back to
                // lib.
                result.add(element.getSha1(), found);
            }
            return new Pair<>(result, Boolean.TRUE);
        }
    }

    @BeforeEach
    void start() throws Exception {
        LoggerQueueSingleton.getInstance().getMessages().clear(); // issues of earlier analyses in this JVM
        Files.writeString(dir.resolve("lib.jar"), "library");
        Files.writeString(dir.resolve("app.jar"), "application");
        lib = new DependencyInfoFactory().createDependencyInfo(dir.toFile(), "lib.jar");
        // CVE-1 names lib.Parser:parse, which app.jar's graph reaches; CVE-2 names lib.Other:run,
        // which no graph contains.
        Files.writeString(dir.resolve("vulnerabilities.json"), "{\"" + lib.getSha1() + "\": ["
                + "{\"name\": \"CVE-1\", \"elements\": [\"lib.Parser:parse\"]},"
                + "{\"name\": \"CVE-2\", \"elements\": [\"lib.Other:run\"]}]}");
        // Port 0 lets the system choose a free port, which serviceUrl reads back.
        vendor = VendorServer.start(0, dir.resolve("vulnerabilities.json"));
        AgentProjectInfo project = new AgentProjectInfo();
        server = new FSAgentServer(project, new LorlerixService(serviceUrl()), "key", "user");
    }

    @AfterEach
    void stop() {
        vendor.stop(0);
    }

    private String serviceUrl() {
        return "http://127.0.0.1:" + vendor.getAddress().getPort() + VendorServer.PATH;
    }

    private Collection<String> analyze(StandInAnalyzer analyzer, List<DependencyInfo> dependencies) {
        // The analysis is pointed at app.jar through the appPath option.
        return analyzer.runAnalysis(server, dependencies, Map.of("appPath", dir.resolve("app.jar").toString()));
    }

    @Test
    void aReachedElementGetsItsTraceOnTheLibraryAndGoesOutWithTheInventory() throws Exception {
        Collection<String> issues = analyze(new StandInAnalyzer(new AnalysisConfig(dir.resolve("work").toString())), new ArrayList<>(List.of(lib)));

        assertTrue(issues.isEmpty(), issues.toString());
        VulnerabilityAnalysisResult result = lib.getVulnerabilityAnalysisResult();
        assertEquals(lib.getSha1(), result.getMatchValue());
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, result.getVulnerableElementsStatus().get("CVE-1"));
        org.lorlerix.agent.via.api.VulnerableElement parse = result.getVulnerableElements().get("CVE-1").iterator().next();
        assertEquals("lib.Parser:parse", parse.getElement());
        // The two invocations are exactly the APPLICATION and EXTENSION steps added by
        // buildCallGraph.
        assertEquals(2, parse.getVulnerabilityTraces().iterator().next().getCodeInvocations().size());
        // lib.Other is in no graph: no rough path, no precise check, no element
        assertTrue(result.getVulnerableElements().get("CVE-2").isEmpty());

        // After the inventory is sent, the stub's projects endpoint must hold both the library's
        // match value and the traced element.
        server.sendDependencies(List.of(lib), "shop", "demo");
        String stored;
        try (InputStream in = new URL("http://127.0.0.1:" + vendor.getAddress().getPort() + VendorServer.PROJECTS_PATH).openStream()) {
            stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(stored.contains("\"matchValue\":\"" + lib.getSha1() + "\"") && stored.contains("lib.Parser:parse"), stored);
    }

    @Test
    void aLibraryUnderSeveralParentsIsAnalysedOnce() throws Exception {
        Files.writeString(dir.resolve("a.jar"), "first parent");
        Files.writeString(dir.resolve("b.jar"), "second parent");
        // The copy has the same bytes, and so the same SHA-1, as lib.jar but lies at a different
        // path.
        Files.createDirectories(dir.resolve("copy"));
        Files.copy(dir.resolve("lib.jar"), dir.resolve("copy/lib.jar"));
        DependencyInfoFactory factory = new DependencyInfoFactory();
        DependencyInfo first = factory.createDependencyInfo(dir.toFile(), "a.jar");
        DependencyInfo second = factory.createDependencyInfo(dir.toFile(), "b.jar");
        // Each parent gets one of the two equal libraries as its child.
        first.getChildren().add(lib);
        second.getChildren().add(factory.createDependencyInfo(dir.resolve("copy").toFile(), "lib.jar"));
        StandInAnalyzer analyzer = new StandInAnalyzer(new AnalysisConfig(dir.resolve("work").toString()));

        analyze(analyzer, new ArrayList<>(List.of(first, second)));

        // Only one dependency with that SHA-1 may reach buildEntryMap, although it occurs under
        // both parents.
        assertEquals(1, analyzer.analysed.stream().filter(d -> lib.getSha1().equals(d.getSha1())).count());
    }

    @Test
    void stderrIsBackAfterAFailedAnalysis() throws Exception {
        // Kept to check by identity that the analysis puts back the same System.err stream after
        // failing.
        PrintStream err = System.err;
        StandInAnalyzer failing = new StandInAnalyzer(new AnalysisConfig(dir.resolve("work").toString())) {
            @Override
            public Map<SourceModule, Set<String>> buildEntryMap(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements elements,
                                                                String classPath, String dotsDir, File target, DotGraphCache cache,
                                                                Map<Path, String> sha1s) {
                // A failure at the graph step must be reported as issue EUA170 rather than escape
                // from runAnalysis.
                throw new IllegalStateException("no graphs");
            }
        };

        Collection<String> issues = analyze(failing, new ArrayList<>(List.of(lib)));

        assertTrue(issues.stream().anyMatch(issue -> issue.contains("EUA170")), issues.toString());
        assertSame(err, System.err);
    }

    @Test
    void testScopedPathlessAndUnsupportedDependenciesAreNotAnalysed() throws Exception {
        // Built from JSON so that the scope is test while the SHA-1 and path are valid; the scope
        // alone sets it apart from lib.
        DependencyInfo test = new com.google.gson.Gson().fromJson("{\"scope\": \"test\", \"sha1\": \"1111\", \"systemPath\": \""
                + dir.resolve("lib.jar") + "\"}", DependencyInfo.class);
        DependencyInfo pathless = new DependencyInfo();
        pathless.setSha1("0000");
        Files.writeString(dir.resolve("notes.txt"), "text");
        // notes.txt is not a .jar, so it falls outside what this analyzer targets.
        DependencyInfo unsupported = new DependencyInfoFactory().createDependencyInfo(dir.toFile(), "notes.txt");
        StandInAnalyzer analyzer = new StandInAnalyzer(new AnalysisConfig(dir.resolve("work").toString()));

        Collection<String> issues = analyze(analyzer, new ArrayList<>(List.of(test, pathless, unsupported, lib)));

        // Of the four dependencies, only lib may reach buildEntryMap.
        assertEquals(List.of(lib.getSha1()), analyzer.analysed.stream().map(DependencyInfo::getSha1).collect(java.util.stream.Collectors.toList()));
        assertTrue(issues.stream().anyMatch(issue -> issue.contains("EUA010")), issues.toString());
    }
}
