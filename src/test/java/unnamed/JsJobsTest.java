/*
 * Builds a small Node.js app in a temp folder and tests the JavaScript analysis on it: index.js
 * requires helper.js, and helper.js calls vulnpkg's bad through a class method. The tests cover
 * the full NodeJsVulnerabilityAnalyzer run against a VendorServer stub, transpiling that keeps
 * original lines, the require graph, and lookup of the function at a given line. Each test is
 * skipped unless the parser script exists one folder up. Setup sets the static
 * SourceModuleLocator.factory before any analysis. analyse() writes the vulnerability data, runs
 * the analysis with the stub started and stopped around that one run, and leaves the result on the
 * vulnpkg field for the assertions.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.stubs.server.VendorServer;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.utils.LoggerQueueSingleton;

/** The JavaScript jobs on a small Node.js app (run by the js-test execution, beside the tool). */
class JsJobsTest {

    @TempDir
    Path dir;
    File app;
    DependencyInfo vulnpkg;
    /**
     * The library SHA-1 under which the stub serves both CVEs; analyse() sets it on vulnpkg so the
     * two match.
     */
    static final String SHA1 = "66adee975791ff1392e4595e8f9a32cd0d3f067b";

    @BeforeEach
    void app() throws Exception {
        // An assumption, so a missing parser skips the test instead of failing it.
        Assumptions.assumeTrue(new File("../NodeJsJavaScriptAST/javaScriptParser.js").isFile());
        // A static field: the loader set here stays in place for later code in the same JVM.
        SourceModuleLocator.factory = new SafeScriptModuleLoader();
        // The temp folder's real path, with any symbolic links resolved; all expected paths are
        // built from it.
        app = dir.toRealPath().toFile();
        write("package.json", "{ \"name\": \"app\", \"version\": \"1.0.0\", \"main\": \"index.js\" }");
        write("index.js", "var helper = require('./helper');\n\nhelper.run('x');\n");
        write("helper.js", "const vulnpkg = require('vulnpkg');\n\nclass Runner {\n  run(t) {\n    return vulnpkg.bad(`${t}!`);\n  }\n}\n\n"
                + "module.exports = { run: (t) => new Runner().run(t) };\n");
        write("node_modules/vulnpkg/package.json", "{ \"name\": \"vulnpkg\", \"version\": \"1.0.0\", \"main\": \"lib.js\" }");
        write("node_modules/vulnpkg/lib.js", "function bad(s) {\n  return eval(s);\n}\n\nfunction good(s) {\n  return String(s);\n}\n\n"
                + "module.exports = { bad: bad, good: good };\n");
    }

    /**
     * Creates missing parent folders and overwrites an existing file, which tests use to replace
     * index.js or helper.js.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(app, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /** The analyzer as a library caller runs it, the stand-in vendor server naming vulnpkg's bad in two CVEs. */
    private Collection<String> analyse() throws Exception {
        String bad = "\"elements\": [\"lib.js@bad\"], \"vulnerableEntities\": [{\"element\": \"lib.js@bad\", \"startLine\": 1, \"endLine\": 3}]}";
        // Both CVEs carry the identical element, so the second can be answered from what the first
        // already built.
        Files.writeString(dir.resolve("vulns.json"), "{\"" + SHA1 + "\": [{\"name\": \"CVE-1\", " + bad + ", {\"name\": \"CVE-2\", " + bad + "]}");
        HttpServer vendor = VendorServer.start(0, dir.resolve("vulns.json"));
        try {
            // Cleared so the log checked in the parse-error test holds only this run's messages.
            LoggerQueueSingleton.getInstance().getMessages().clear();
            vulnpkg = new DependencyInfo(null, "vulnpkg", "1.0.0");
            vulnpkg.setSha1(SHA1);
            // The system path is the package folder, not its main file.
            vulnpkg.setSystemPath(new File(app, "node_modules/vulnpkg").getPath());
            FSAgentServer server = new FSAgentServer(new AgentProjectInfo(),
                    new LorlerixService("http://127.0.0.1:" + vendor.getAddress().getPort() + VendorServer.PATH), "key");
            NodeJsVulnerabilityAnalyzer analyzer = new NodeJsVulnerabilityAnalyzer(
                    new AnalysisConfig(Files.createDirectories(dir.resolve("work")).toString()), new ConsoleProgressReporter());
            // appPath names the app's package.json, whose main field is index.js.
            return analyzer.runAnalysis(server, List.of(vulnpkg), Map.of("appPath", new File(app, "package.json").getPath()));
        } finally {
            // The stub is stopped even when the analysis throws.
            vendor.stop(0);
        }
    }

    @Test
    void theAnalyzerTracesTheAppsLineThroughTheHelperToBad() throws Exception {
        analyse();
        VulnerabilityAnalysisResult result = vulnpkg.getVulnerabilityAnalysisResult();
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, result.getVulnerableElementsStatus().get("CVE-1"));
        List<String> steps = new ArrayList<>();
        // Takes CVE-1's first element, its longest trace, sorts its steps by order and turns each
        // into JSON for pattern checks.
        result.getVulnerableElements().get("CVE-1").iterator().next().getVulnerabilityTraces().stream()
                .max(Comparator.comparingInt(trace -> trace.getCodeInvocations().size())).get().getCodeInvocations().stream()
                .sorted(Comparator.comparingInt(CodeInvocation::getOrder)).forEach(step -> steps.add(new Gson().toJson(step)));
        assertTrue(steps.get(0).matches(".*APPLICATION.*/index.js\",\"line\":3.*"), steps.toString());
        assertTrue(steps.stream().anyMatch(step -> step.matches(".*APPLICATION\",\"name\":\"run\".*/helper.js\",\"line\":5.*")), steps.toString());
        assertTrue(steps.get(steps.size() - 1).matches(".*EXTENSION\",\"name\":\"bad\".*/lib.js\",\"line\":2.*"), steps.toString());
    }

    @Test
    void noTraceWhenOnlyGoodIsCalled() throws Exception {
        // helper.js now calls only good, so CVE-1 is analysed successfully yet yields no element.
        write("helper.js", "const vulnpkg = require('vulnpkg');\nmodule.exports = { run: (t) => vulnpkg.good(t) };\n");
        analyse();
        assertEquals(VulnerabilityAnalysisResult.Status.SUCCESS, vulnpkg.getVulnerabilityAnalysisResult().getVulnerableElementsStatus().get("CVE-1"));
        assertTrue(vulnpkg.getVulnerabilityAnalysisResult().getVulnerableElements().get("CVE-1").isEmpty());
    }

    @Test
    void aFileThatCanNotBeParsedIsReportedAndTheOthersAnalysed() throws Exception {
        write("broken.js", "var x = ;\n");
        // broken.js is required first, so the parse failure comes before helper.js is reached.
        write("index.js", "require('./broken');\nvar helper = require('./helper');\nhelper.run('x');\n");
        // The failure is reported as issue EUA110 and named in the log, while helper.js and lib.js
        // are still traced.
        assertTrue(analyse().stream().anyMatch(issue -> issue.contains("EUA110")));
        assertTrue(LoggerQueueSingleton.getInstance().getMessages().toString().contains("broken.js"));
        assertFalse(vulnpkg.getVulnerabilityAnalysisResult().getVulnerableElements().get("CVE-1").isEmpty());
        // CVE-2 takes the graph from the cache, with its parse errors
        assertFalse(vulnpkg.getVulnerabilityAnalysisResult().getVulnerableElements().get("CVE-2").isEmpty());
        // the call-graph worker (its errors are kept under its thread's name) ends with the analysis
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            // JsAstParser.errorsByThread is keyed by thread name; each such thread gets up to ten
            // seconds to end.
            if (JsAstParser.errorsByThread.containsKey(worker.getName())) {
                worker.join(10000);
                assertFalse(worker.isAlive(), worker.getName());
            }
        }
    }

    @Test
    void transpiledFunctionsKeepTheirOriginalLines() throws Exception {
        AstRoot root = JsAstParser.transpileAndParse(new File(app, "helper.js"), new File(app, "helper_transpiled.js"), app);
        FunctionNode[] run = new FunctionNode[1];
        root.visit((AstNode node) -> {
            if (node instanceof FunctionNode && "run".equals(((FunctionNode) node).getName()) && node.getLineno() == 4) {
                run[0] = (FunctionNode) node;
            }
            // Returning true makes the visitor descend into every child.
            return true;
        });
        assertEquals(6, run[0].getEndLineno());
        assertFalse(new File(app, "helper_transpiled.js").exists());
    }

    @Test
    void requireGraphReachesTheVulnerablePackageOnly() throws Exception {
        // A local file named like the package, beside helper.js; require('vulnpkg') must still
        // resolve to node_modules/vulnpkg/lib.js.
        write("vulnpkg.js", "module.exports = {};\n");
        RequireGraphBuilder graph = new RequireGraphBuilder();
        graph.build(new File(app, "index.js").getPath(), Set.of(new PackageIdentifier("vulnpkg", "1.0.0")));
        assertTrue(graph.dotGraph.contains("\"" + new File(app, "helper.js") + "\"->\"" + new File(app, "node_modules/vulnpkg/lib.js") + "\""),
                graph.dotGraph);
    }

    @Test
    void requireGraphFromAMainFileNamedRelativeToTheWorkingFolder() throws Exception {
        // Creating the folder under the empty relative path places it in the working folder and
        // keeps its path relative, which is the case under test.
        File local = Files.createTempDirectory(Path.of(""), "app").toFile();
        try {
            for (String name : List.of("index.js", "helper.js", "node_modules/vulnpkg/package.json", "node_modules/vulnpkg/lib.js")) {
                new File(local, name).getParentFile().mkdirs();
                Files.copy(new File(app, name).toPath(), new File(local, name).toPath());
            }
            RequireGraphBuilder graph = new RequireGraphBuilder();
            graph.build(new File(local, "index.js").getPath(), Set.of(new PackageIdentifier("vulnpkg", "1.0.0")));
            // The edge must still end in the package's main file, lib.js, found through its
            // package.json.
            assertTrue(graph.dotGraph.contains("/" + local.getName() + "/node_modules/vulnpkg/lib.js\""), graph.dotGraph);
        } finally {
            // Reverse order deletes files before the folders that hold them.
            Files.walk(local.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    void nameLookupByLineGivesTheInnermostFunction() throws Exception {
        write("nested.js", "function outer() {\n  function inner() {\n    return 1;\n  }\n  return inner();\n}\n");
        Set<Element> found = new NameGetter("3", new File(app, "nested.js").getPath(), "LINE", app.getPath()).find();
        assertEquals("inner", found.iterator().next().getName());
        assertEquals(1, found.size());
        assertNull(new NameGetter("9", new File(app, "nested.js").getPath(), "LINE", app.getPath()).find());
    }
}
