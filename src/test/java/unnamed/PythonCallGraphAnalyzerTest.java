/*
 * Tests PythonCallGraphAnalyzer on a one-call application. check() lays out a vulnlib package with
 * bad and good, writes one app file and an imports map, and sets one rough path from app/app.py to
 * vulnlib/core.py. It then runs analyzeProject with a do-nothing progress listener, followed by
 * checkVulnerability for that entry. The third test runs main in a child JVM from dir/run, beside
 * copies of the tool sources and install.sh, with a python3 link in a folder whose name has a
 * space, and reads the statuses it prints. main builds the vulnlib dependency from its arguments,
 * runs PythonRequirementsAnalyzer against the stub service and exits the JVM.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.stubs.server.VendorServer;

import lorlerix.analysis.server.FSAgentServer;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The Python checker of one vulnerable element from one entry: a trace from the application's
 * line to the element, or none; and the Python analysis of an application as a caller runs it.
 */
class PythonCallGraphAnalyzerTest {
    @TempDir
    Path dir;

    private Pair<GlobalVulnerabilityAnalysisResult, Boolean> check(String app) throws Exception {
        Path lib = Files.createDirectories(dir.resolve("site/vulnlib"));
        Files.write(lib.resolve("__init__.py"), new byte[0]);
        Path core = Files.write(lib.resolve("core.py"), "def bad(x):\n    return x\n\ndef good(x):\n    return x\n".getBytes());
        Path app1 = Files.createDirectories(dir.resolve("app"));
        Files.write(app1.resolve("app.py"), app.getBytes());
        // Maps vulnlib to its folder, the same shape DotsExporter writes to imports.json.
        Path imports = Files.write(dir.resolve("imports.json"), ("{\"vulnlib\": \"" + lib + "\"}").getBytes());

        AnalysisLibVulnerableElement element = new AnalysisLibVulnerableElement("abc", "vulnlib");
        element.setVulnerability("CVE-1");
        element.addElement(new VulnerableElement(1, 2, core + "@&bad*vulnlib/core/bad"));
        Set<Set<String>> roughPaths = new HashSet<>();
        // One rough path, the set of the entry file and the library module, stored under the entry
        // app/app.py.
        roughPaths.add(new HashSet<>(java.util.Arrays.asList("app/app.py", "vulnlib/core.py")));
        Map<String, Set<Set<String>>> byEntry = new HashMap<>();
        byEntry.put("app/app.py", roughPaths);
        Map<AnalysisLibVulnerableElement, Map<String, Set<Set<String>>>> inputs = new HashMap<>();
        inputs.put(element, byEntry);

        PythonCallGraphAnalyzer analyzer = new PythonCallGraphAnalyzer();
        analyzer.analyzeProject(new ProgressListener() {
            public void advance(boolean lineMode, int totalSteps) { }
            public void update(boolean lineMode, double processed, int totalSteps) { }
            public void reset() { }
        }, false, app1.resolve("app.py").toString(), inputs, AbstractArParser.getParser(Language.Python), imports.toString(),
                Collections.emptySet(), 1, dir, new HashMap<>(), new DependencyPathRelativizer(Collections.singleton(lib)));
        // The entry passed here must match the key of the rough paths above.
        return analyzer.checkVulnerability(element, 1, 1f, "app/app.py");
    }

    @Test
    void aCallOfTheElementGivesATraceFromTheApplicationsLine() throws Exception {
        Pair<GlobalVulnerabilityAnalysisResult, Boolean> result = check("import vulnlib.core\n\n\nvulnlib.core.bad(1)\n");
        assertTrue(result.second);
        AnalysisVulnerableElement found = result.first.getVulnerableElements().get("abc").iterator().next();
        assertEquals("core.py:bad", found.getTarget());
        List<String> trace = found.getVulnerableTraces().iterator().next().getCodeInvocations().stream()
                .map(i -> i.getScope() + " " + i.getPath() + ":" + i.getLine()).collect(Collectors.toList());
        // The library step is listed before the application line that reaches it.
        assertEquals(java.util.Arrays.asList("EXTENSION vulnlib/core.py:1", "APPLICATION app.py:4"), trace);
    }

    @Test
    void onlyOtherFunctionsCalledGivesNoTrace() throws Exception {
        // Only good is called, so the second value is false and no trace is reported.
        assertFalse(check("from vulnlib import core\n\ncore.good(1)\n").second);
    }

    /**
     * The analysis as a caller runs it (README), from a folder beside the tools as in the program's
     * own layout: the dotted module vulnlib.core installed in .../vulnlib-env/site/vulnlib, and an
     * interpreter in a folder whose name has a space.
     */
    @Test
    void aDottedModuleAndAPythonPathWithASpaceAreAnalysed() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("vulnlib-env/site/vulnlib/core"));
        // resolveSibling puts this __init__.py in vulnlib, and the next one goes in vulnlib/core,
        // so both levels of vulnlib.core.impl are packages.
        Files.write(lib.resolveSibling("__init__.py"), new byte[0]);
        Files.write(lib.resolve("__init__.py"), new byte[0]);
        Files.write(lib.resolve("impl.py"), "def bad(x):\n    return x\n".getBytes());
        Path app = Files.createDirectories(dir.resolve("run/app"));
        Files.write(app.resolve("app.py"), "import vulnlib.core.impl\n\nvulnlib.core.impl.bad(1)\n".getBytes());
        // Pins vulnlib at 1.0, the version main gives the dependency.
        Files.write(app.resolve("requirements.txt"), "vulnlib==1.0\n".getBytes());
        Path tools = Paths.get("src/main/resources");
        FileUtils.copyDirectory(tools.resolve("sources").toFile(), dir.resolve("python/python/sources").toFile());
        FileUtils.copyFile(tools.resolve("install.sh").toFile(), dir.resolve("python/python/install.sh").toFile());
        // The link points at the interpreter path python3 reports, trimmed of its trailing
        // newline.
        Path python = Files.createSymbolicLink(Files.createDirectories(dir.resolve("py thon")).resolve("python3"), Paths.get(new String(
                new ProcessBuilder("python3", "-c", "import sys; print(sys.executable)").start().getInputStream().readAllBytes()).trim()));
        // Serves CVE-1 under the same SHA-1 that main sets, naming core.impl.bad with no entity
        // lines.
        HttpServer server = VendorServer.start(0, Files.writeString(dir.resolve("data.json"), "{\"" + SHA1
                + "\": [{\"name\": \"CVE-1\", \"elements\": [\"core.impl.bad\"], \"vulnerableEntities\": []}]}"));
        try {
            // Runs this class's main with the test classpath. The arguments are the application
            // path relative to dir/run, the vulnlib folder, the module vulnlib.core, the linked
            // interpreter and the stub URL.
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), PythonCallGraphAnalyzerTest.class.getName(), "app/requirements.txt",
                    lib.getParent().toString(), "vulnlib.core", python.toString(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + VendorServer.PATH)
                    .directory(dir.resolve("run").toFile()).redirectErrorStream(true).start();
            // All output is read before waiting, so the child never blocks on a full pipe.
            String output = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            // the exporter ran and the element is found in the module's files (not NO_ELEMENTS_IN_DATABASE)
            assertTrue(output.contains("statuses: {CVE-1=SUCCESS}, issues: []"), output);
        } finally {
            server.stop(0);
        }
    }

    private static final String SHA1 = "1111111111111111111111111111111111111111";

    /** The library call of the README: app path, library folder, its module, python.path, service URL. */
    public static void main(String[] args) throws Exception {
        DependencyInfo vulnlib = new DependencyInfo(null, "vulnlib", "1.0");
        vulnlib.setSha1(SHA1);
        // Both the system path and the module entry point at the vulnlib folder.
        vulnlib.setSystemPath(args[1]);
        vulnlib.getDependencyModulesToPaths().put(args[2], args[1]);
        Map<String, String> options = new HashMap<>();
        options.put("appPath", args[0]);
        options.put("python.path", args[3]);
        // The work folder is relative, so it is created in the child's working folder, dir/run.
        Collection<String> issues = new PythonRequirementsAnalyzer(new AnalysisConfig(Files.createDirectories(Paths.get("work")).toString()),
                new ConsoleProgressReporter()).runAnalysis(new FSAgentServer(new AgentProjectInfo(), new LorlerixService(args[4]), "key"),
                Collections.singletonList(vulnlib), options);
        // Prints null for the statuses when no result was set; the parent test matches this exact
        // text.
        System.out.println("statuses: " + (vulnlib.getVulnerabilityAnalysisResult() == null ? null
                : vulnlib.getVulnerabilityAnalysisResult().getVulnerableElementsStatus()) + ", issues: " + issues);
        // Exits with code 0 whatever the result, ending the JVM even if other threads are still
        // running.
        System.exit(0);
    }
}
