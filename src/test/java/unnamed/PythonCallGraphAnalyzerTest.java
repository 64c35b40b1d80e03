package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The Python checker of one vulnerable element from one entry: a trace from the application's
 * line to the element, or none.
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
        Path imports = Files.write(dir.resolve("imports.json"), ("{\"vulnlib\": \"" + lib + "\"}").getBytes());

        AnalysisLibVulnerableElement element = new AnalysisLibVulnerableElement("abc", "vulnlib");
        element.setVulnerability("CVE-1");
        element.addElement(new VulnerableElement(1, 2, core + "@&bad*vulnlib/core/bad"));
        Set<Set<String>> roughPaths = new HashSet<>();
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
        assertEquals(java.util.Arrays.asList("EXTENSION vulnlib/core.py:1", "APPLICATION app.py:4"), trace);
    }

    @Test
    void onlyOtherFunctionsCalledGivesNoTrace() throws Exception {
        assertFalse(check("from vulnlib import core\n\ncore.good(1)\n").second);
    }
}
