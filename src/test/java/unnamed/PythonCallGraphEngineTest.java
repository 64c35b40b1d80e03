/*
 * Tests write small Python sources into a per-test temporary directory and run them through the
 * Python AR parser. For the call-graph cases, they then run CallGraphBuilder and PathFinder over
 * the result. project lays out a fake installed package, vulnlib, with a core module, an app.py
 * and an imports.json that maps the module name to the package folder. tracePath parses app.py and
 * builds the graph with the file's methods as entries. It then asks PathFinder for a route from
 * the file, or from any of its methods, to an element of core.py; trace reduces that route to
 * names.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.LongLiteral;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * The AR engine on Python: the AR tool's JSON, the call graph built by the solver, and the paths
 * found to a library function.
 */
class PythonCallGraphEngineTest {
    /**
     * JUnit injects a fresh temporary directory for each test, and every file the tests write
     * lives under it.
     */
    @TempDir
    Path dir;

    /**
     * Returns the path of app.py; calling it again overwrites the same files, so modules a test
     * adds to site/vulnlib stay beside core.py.
     */
    private Path project(String app) throws IOException {
        Path lib = Files.createDirectories(dir.resolve("site/vulnlib"));
        Files.write(lib.resolve("__init__.py"), new byte[0]);
        // core.py offers two routes to bad: a direct call, and Engine.run, which calls bad(1);
        // good reaches nothing, and bad itself calls helper.
        Files.write(lib.resolve("core.py"), String.join("\n",
                "def helper(x):", "    return x", "",
                "def bad(data):", "    return helper(data)", "",
                "def good(data):", "    return data", "",
                "class Engine:", "    def run(self):", "        return bad(1)", "").getBytes());
        Path proj = Files.createDirectories(dir.resolve("proj"));
        Files.write(proj.resolve("app.py"), app.getBytes());
        // imports.json is one object mapping the top-level module name to the package folder;
        // tracePath hands its path both to the parser and to CallGraphBuilder.
        Files.write(dir.resolve("imports.json"), ("{\"vulnlib\": \"" + lib + "\"}").getBytes());
        return proj.resolve("app.py");
    }

    /**
     * Same search as tracePath with each node replaced by its name, e.g. app.py, main, yf, xf, bad
     * in the import-cycle test; null when no start reaches the element.
     */
    private List<String> trace(String app, String element) throws IOException {
        List<ARType> path = tracePath(app, element);
        return path == null ? null : path.stream().map(ARType::getName).collect(Collectors.toList());
    }

    private List<ARType> tracePath(String app, String element) throws IOException {
        Path entry = project(app);
        AbstractArParser.resetAllParsers();
        AbstractArParser parser = AbstractArParser.getParser(Language.Python);
        String imports = dir.resolve("imports.json").toString();
        ARFile file = parser.parseFile(entry.toString(), imports, null);
        // Each ARMethod among the file's descendants becomes both an entry for the graph and a
        // later start for the search.
        Set<ARType> modules = file.getDescendants().stream().filter(n -> n instanceof ARMethod)
                .map(n -> (ARType) n).collect(Collectors.toSet());
        Map<ARFile, Set<ARType>> entries = new HashMap<>();
        entries.put(file, modules);
        Set<String> paths = new HashSet<>();
        paths.add(dir.resolve("proj").toString());
        paths.add(dir.resolve("site").toString());
        // The filter is given the proj and site folders, so the graph can span app.py and the
        // vulnlib package; the empty lambda ignores whatever the builder passes to its callback.
        CallGraphBuilder.create(Language.Python, dir.resolve("imports.json").toFile(),
                CallGraphFilter.forFilePaths(paths), e -> { }, parser).build(entries);
        List<ARType> starts = new ArrayList<>(modules);
        // The file itself is tried first, so module-level calls such as Runner().start() can give
        // the route; its methods follow in the set's unordered iteration.
        starts.add(0, file);
        ElementReference ref = new ElementReference(dir.resolve("site/vulnlib/core.py").toString(), "", element);
        // The first non-null path is returned and later starts are not searched.
        for (ARType start : starts) {
            List<ARType> path = new PathFinder().findPaths(start, ref);
            if (path != null) {
                return path;
            }
        }
        return null;
    }

    @Test
    void theToolsJsonBecomesTheArTree() throws IOException {
        // The constructor's CFG is read by index: 1 holds the default n=1, 2 holds self.n = 'x';
        // what index 0 holds is not checked.
        Path source = Files.write(dir.resolve("m.py"), "class A(B):\n    def __init__(self, n=1):\n        self.n = 'x'\n".getBytes());
        ARFile file = AbstractArParser.getParser(Language.Python).parseFile(source.toString(), null, null);
        ARClass cls = (ARClass) file.getDeclarations().get(0);
        assertEquals("B", ((Identifier) cls.getSuperClassExpressions().get(0)).getName());
        ARMethod init = cls.getConstructors().iterator().next();
        // self counts as a parameter, so the list is [self, n].
        assertEquals(java.util.Arrays.asList("self", "n"), init.getParameters());
        DefaultAssignment defaultValue = (DefaultAssignment) init.getCfg().get(1);
        assertEquals(1L, ((LongLiteral) defaultValue.getRhs()).getValue());
        Assignment member = (Assignment) init.getCfg().get(2);
        assertEquals("n", ((MemberExpression) member.getLhs()).getMember());
        assertEquals("x", ((StringLiteral) member.getRhs()).getValue());
        // The assignment's parent must be the constructor object itself, not an equal copy.
        assertSame(init, member.getParent());
    }

    @Test
    void aSyntaxErrorIsReportedAsSuch() throws IOException {
        // def f(: is invalid Python, so the parse must throw NestedAnalysisException rather than
        // return a file.
        Path source = Files.write(dir.resolve("broken.py"), "def f(:\n".getBytes());
        assertThrows(NestedAnalysisException.class,
                () -> AbstractArParser.getParser(Language.Python).parseFile(source.toString(), null, null));
    }

    @Test
    void callThroughAliasInClassMethodIsTraced() throws IOException {
        // bad is called through the alias danger inside a method reached from the module-level
        // Runner().start(); only that some path exists is checked.
        List<String> path = trace("from vulnlib.core import bad as danger\n\nclass Runner:\n    def start(self):\n        return danger(2)\n\nRunner().start()\n", "bad");
        assertNotNull(path);
    }

    @Test
    void libraryClassMethodCallsAreFollowed() throws IOException {
        // Engine.run lives in the library, so reaching bad means following e.run() into core.py.
        List<String> path = trace("from vulnlib.core import Engine\n\ne = Engine()\ne.run()\n", "bad");
        assertNotNull(path);
    }

    /**
     * In both forms x.py and y.py import each other, a cycle, and app.py reaches bad only through
     * y into x.
     */
    @Test
    void filesImportingEachOtherAreFollowed() throws IOException {
        // { x.py, y.py, app.py }: with "import *", then with plain imports
        String[][] forms = {
                {"from vulnlib.y import *\n", "from vulnlib.x import *\n\ndef yf(d):\n    return xf(d)\n",
                        "from vulnlib.y import *\n\ndef main():\n    return yf(1)\n\nmain()\n"},
                {"import vulnlib.y\n", "import vulnlib.x\n\ndef yf(d):\n    return vulnlib.x.xf(d)\n",
                        "import vulnlib.y\n\ndef main():\n    return vulnlib.y.yf(1)\n\nmain()\n"}};
        // Created once; both forms overwrite x.py and y.py in this folder, and each trace call
        // rewrites core.py and __init__.py beside them.
        Path lib = Files.createDirectories(dir.resolve("site/vulnlib"));
        for (String[] form : forms) {
            // form[0] is x.py's import of y, closing the cycle; the rest imports bad and calls it
            // from xf.
            Files.write(lib.resolve("x.py"), (form[0] + "from vulnlib.core import bad\n\ndef xf(d):\n    return bad(d)\n").getBytes());
            Files.write(lib.resolve("y.py"), form[1].getBytes());
            // The preemptive 60-second limit turns a search that keeps circling the x-y cycle into
            // a failure instead of a hang; the names must be exactly app.py, main, yf, xf, bad,
            // with form[2] as the failure message.
            assertEquals(java.util.Arrays.asList("app.py", "main", "yf", "xf", "bad"), assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> trace(form[2], "bad")), form[2]);
        }
    }
}
