package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import unnamed.CallGraphBuilderFactory.CallGraph2;
import unnamed.CallGraphBuilderFactory.CallGraphBuilder3;
import unnamed.CallGraphBuilderFactory.CallGraphNode;

/** The JavaScript jobs on a small Node.js app (run by the js-test execution, beside the tool). */
class JsJobsTest {

    @TempDir
    Path dir;
    File app;

    @BeforeEach
    void app() throws Exception {
        Assumptions.assumeTrue(new File("../NodeJsJavaScriptAST/javaScriptParser.js").isFile());
        SourceModuleLocator.factory = new SafeCallGraphLoader();
        app = dir.toRealPath().toFile();
        write("package.json", "{ \"name\": \"app\", \"version\": \"1.0.0\", \"main\": \"index.js\" }");
        write("index.js", "var helper = require('./helper');\n\nhelper.run('x');\n");
        write("helper.js", "const vulnpkg = require('vulnpkg');\n\nclass Runner {\n  run(t) {\n    return vulnpkg.bad(`${t}!`);\n  }\n}\n\n"
                + "module.exports = { run: (t) => new Runner().run(t) };\n");
        write("node_modules/vulnpkg/package.json", "{ \"name\": \"vulnpkg\", \"version\": \"1.0.0\", \"main\": \"lib.js\" }");
        write("node_modules/vulnpkg/lib.js", "function bad(s) {\n  return eval(s);\n}\n\nfunction good(s) {\n  return String(s);\n}\n\n"
                + "module.exports = { bad: bad, good: good };\n");
    }

    private File write(String name, String text) throws Exception {
        File file = new File(app, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private List<List<CallGraphNode>> paths() throws Exception {
        CallGraphBuilderFactory.prepare(new File(app, "out"));
        File index = new File(app, "index.js");
        CallGraphBuilder3 builder = CallGraphBuilderFactory.create(app, Collections.singleton(index),
                Set.of(new File(app, "helper.js"), new File(app, "node_modules/vulnpkg/lib.js")));
        CallGraph2 graph = builder.build(builder.getEntryPoint(), true);
        return new CallPathCollector(new LineNumberElement(index, 0, Integer.MAX_VALUE, Collections.emptySet()),
                new LineNumberElement(new File(app, "node_modules/vulnpkg/lib.js"), 1, 3, Set.of("bad")), graph).collectPaths();
    }

    @Test
    void callPathsLeadFromTheAppThroughTheHelperToBad() throws Exception {
        List<List<CallGraphNode>> paths = paths();
        assertFalse(paths.isEmpty());
        List<CallGraphNode> path = paths.get(0);
        assertTrue(path.get(0).toString().contains("vulnpkg/lib.js") && path.get(0).toString().contains("/bad"));
        assertTrue(path.stream().anyMatch(node -> node.toString().contains("helper.js")));
    }

    @Test
    void noPathWhenOnlyGoodIsCalled() throws Exception {
        write("helper.js", "const vulnpkg = require('vulnpkg');\nmodule.exports = { run: (t) => vulnpkg.good(t) };\n");
        assertTrue(paths().isEmpty());
    }

    @Test
    void transpiledFunctionsKeepTheirOriginalLines() throws Exception {
        AstRoot root = JsAstParser.transpileAndParse(new File(app, "helper.js"), new File(app, "helper_transpiled.js"), app);
        FunctionNode[] run = new FunctionNode[1];
        root.visit((AstNode node) -> {
            if (node instanceof FunctionNode && "run".equals(((FunctionNode) node).getName()) && node.getLineno() == 4) {
                run[0] = (FunctionNode) node;
            }
            return true;
        });
        assertTrue(run[0] != null);
        assertFalse(new File(app, "helper_transpiled.js").exists());
    }

    @Test
    void requireGraphReachesTheVulnerablePackageOnly() throws Exception {
        write("vulnpkg.js", "module.exports = {};\n");
        DependencyGraphBuilder2 graph = new DependencyGraphBuilder2();
        graph.build(new File(app, "index.js").getPath(), Set.of(new PackageIdentifier("vulnpkg", "1.0.0")));
        assertTrue(graph.dotGraph.contains("\"" + new File(app, "helper.js") + "\"->\"" + new File(app, "node_modules/vulnpkg/lib.js") + "\""),
                graph.dotGraph);
    }

    @Test
    void aFileThatCanNotBeTranspiledIsReportedAndTheOthersScanned() throws Exception {
        write("broken.js", "var x = ;\n");
        write("index.js", "require('./broken');\nrequire('./helper');\n");
        RequireScanner.scan(new File(app, "index.js").getPath());
        assertTrue(RequireScanner.getResolvedFiles().contains(new File(app, "helper.js").getPath()));
        assertTrue(RequireScanner.externalModules.contains("vulnpkg"));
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
