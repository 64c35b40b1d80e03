/*
 * Turns JavaScript entry and source files into a call graph whose vertices carry lines of the
 * original sources. prepare installs the Rhino translator factory that WALA's loaders use, so it
 * is called before create. create canonicalises and transpiles the files, writes a script linking
 * each module's require calls to the modules they resolve to, and hands every script to a 0-1-CFA
 * builder. JsCallGraphBuilder.build runs that builder and wraps the result in JsCallGraph, whose
 * vertices are shared through a map keyed by the CGNode, CallSiteNode or DataNode they wrap;
 * ModuleFile.at maps instruction positions back to original lines.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.wala.cast.ir.ssa.AstIRFactory;
import com.ibm.wala.cast.js.ipa.callgraph.JSCFABuilder;
import com.ibm.wala.cast.js.ipa.callgraph.JSCallGraphUtil;
import com.ibm.wala.cast.js.translator.CAstRhinoTranslatorFactory;
import com.ibm.wala.cast.js.util.JSCallGraphBuilderUtil;
import com.ibm.wala.cast.loader.AstMethod;
import com.ibm.wala.cast.tree.CAstSourcePositionMap.Position;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.Module;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.classLoader.SourceFileModule;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.util.graph.impl.SlowSparseNumberedGraph;
import com.ibm.wala.util.intset.IntIterator;

/**
 * The JavaScript call-graph front end, on WALA's JavaScript (Rhino) builder. Each file goes
 * through JsAstParser (babel transpile, parse; errors land in JsAstParser.errorsByThread) and
 * becomes a ScriptModule; a generated script, require.js, holds each module's require_&lt;id&gt;
 * (the required names that resolve to files of the build, Node.js rules) and calls the entry
 * modules. The WALA call graph is then turned into a graph of functions, their call sites and
 * their allocation sites, with lines of the original sources.
 */
public final class CallGraphBuilderFactory {

    /**
     * Matches only a require call with a single string literal in double or single quotes, and
     * group 1 keeps the quotes; require(name) with a variable is not matched, and the word
     * boundary skips names such as myrequire( but not x.require(.
     */
    private static final Pattern REQUIRE = Pattern.compile("\\brequire\\(\\s*(\"[^\"]*\"|'[^']*')\\s*\\)");

    private CallGraphBuilderFactory() {
    }

    /**
     * Makes the output folder and sets WALA's JavaScript parser.
     */
    public static void prepare(File outputDir) {
        outputDir.mkdirs();
        JSCallGraphUtil.setTranslatorFactory(new CAstRhinoTranslatorFactory());
    }

    /**
     * A builder over the entries and sources; a file that can not be transpiled is recorded in
     * JsAstParser.errorsByThread and left out.
     */
    public static JsCallGraphBuilder create(File srcDir, Set<File> entries, Set<File> sources) throws Exception {
        // Both sets are canonicalised into one insertion-ordered set, so entries come before
        // sources and a file given in both is transpiled only once.
        Set<File> files = new LinkedHashSet<>();
        for (File file : entries) {
            files.add(file.getCanonicalFile());
        }
        for (File file : sources) {
            files.add(file.getCanonicalFile());
        }
        Map<File, ScriptModule> modules = new LinkedHashMap<>();
        for (File file : files) {
            String name = file.getName();
            // The transpiled copy sits next to the source: app/index.js is written to
            // app/index_transpiled.js.
            File transpiled = new File(file.getParentFile(), name.substring(0, name.lastIndexOf('.')) + "_transpiled.js");
            try {
                JsAstParser.transpileAndParse(file, transpiled, srcDir);
                ScriptModule module = ScriptModuleLoader.moduleOf(file);
                // A file for which moduleOf returns null is dropped without an error being
                // recorded.
                if (module != null) {
                    modules.put(file, module);
                }
            } catch (Exception e) {
                // One level of cause is unwrapped, so the recorded message is the underlying
                // error's; errors are grouped by thread name, then by file path.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                JsAstParser.errorsByThread.computeIfAbsent(Thread.currentThread().getName(), k -> new HashMap<>())
                        .computeIfAbsent(file.getPath(), k -> new HashSet<>()).add(file + ": " + cause.getMessage());
            }
        }
        Gson gson = new Gson();
        StringBuilder requires = new StringBuilder();
        for (ScriptModule module : modules.values()) {
            // Each module gets its own lookup function named require_ plus its id, holding one
            // branch per literal require that resolves to another module of this build.
            requires.append("function require_").append(ScriptModule.id(module.getSource())).append("(name) {\n");
            Matcher matcher = REQUIRE.matcher(module.getCode());
            while (matcher.find()) {
                // Strips the quotes: for require('./util') group 1 is './util' with its quotes and
                // required becomes ./util.
                String required = matcher.group(1).substring(1, matcher.group(1).length() - 1);
                // resolve may return null or a file that never became a module; get then returns
                // null and that name falls through to the empty object below.
                ScriptModule target = modules.get(resolve(module.getSource().getParentFile(), required));
                if (target != null) {
                    // Gson writes the name as an escaped JavaScript string literal, so quotes or
                    // backslashes in a required name cannot break the generated code.
                    requires.append("if (name === ").append(gson.toJson(required)).append(") { return ")
                            .append(ScriptModule.id(target.getSource())).append("(); }\n");
                }
            }
            // Names that did not resolve, and every name for a module with no matched requires,
            // yield an empty object.
            requires.append("return {};\n}\n");
        }
        // The entry calls are appended after all lookup functions are defined, and only for
        // entries that actually became modules.
        for (File entry : entries) {
            if (modules.containsKey(entry.getCanonicalFile())) {
                requires.append(ScriptModule.id(entry.getCanonicalFile())).append("();\n");
            }
        }
        File requireScript = File.createTempFile("require", ".js");
        // The script must outlive the builder's use of it, so it is removed only when the JVM
        // exits.
        requireScript.deleteOnExit();
        Files.write(requireScript.toPath(), requires.toString().getBytes(StandardCharsets.UTF_8));
        List<Module> scripts = new ArrayList<>(modules.values());
        // Order of the scripts: the modules, then require.js, then WALA's JavaScript prologue.
        scripts.add(new SourceFileModule(requireScript, "require.js", null));
        scripts.add(JSCallGraphUtil.getPrologueFile("prologue.js"));
        JSCFABuilder builder = JSCallGraphBuilderUtil.makeCGBuilder(JSCallGraphUtil.makeLoaders(), scripts.toArray(new Module[0]),
                JSCallGraphBuilderUtil.CGBuilderType.ZERO_ONE_CFA, AstIRFactory.makeDefaultFactory());
        return new JsCallGraphBuilder(builder);
    }

    /**
     * The file a require of name from dir loads (Node.js rules), or null.
     */
    static File resolve(File dir, String name) throws java.io.IOException {
        // Names starting with ./, ../ or / resolve as paths; any other name is looked up in
        // node_modules of dir and each ancestor, so lib required from /p/src tries
        // /p/src/node_modules/lib, then /p/node_modules/lib, then /node_modules/lib.
        if (name.startsWith("./") || name.startsWith("../") || name.startsWith("/")) {
            return resolvePath(name.startsWith("/") ? new File(name) : new File(dir, name));
        }
        for (File folder = dir; folder != null; folder = folder.getParentFile()) {
            File found = resolvePath(new File(new File(folder, "node_modules"), name));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Tries the path as a file, then with .js appended, then as a package folder through its entry
     * file, so ./util finds util, util.js or util/ in that order; each hit is returned canonical
     * to match the keys of the modules map.
     */
    private static File resolvePath(File path) throws java.io.IOException {
        if (path.isFile()) {
            return path.getCanonicalFile();
        }
        if (new File(path.getPath() + ".js").isFile()) {
            return new File(path.getPath() + ".js").getCanonicalFile();
        }
        if (path.isDirectory()) {
            File entry = NodeModuleUtils.getModuleEntryFile(path, false);
            return entry != null && entry.isFile() ? entry.getCanonicalFile() : null;
        }
        return null;
    }

    /**
     * WALA's JavaScript builder, with its entry points (the scripts).
     */
    public static final class JsCallGraphBuilder {

        private final JSCFABuilder builder;

        JsCallGraphBuilder(JSCFABuilder builder) {
            this.builder = builder;
        }

        public Iterable<? extends Entrypoint> getEntryPoint() {
            return builder.getOptions().getEntrypoints();
        }

        /**
         * Builds the call graph from the entry points; withData adds allocation sites as DataNodes.
         */
        public JsCallGraph build(Iterable<? extends Entrypoint> entryPoints, boolean withData) throws CallGraphException {
            // These are the builder's own options, so the entry points set here stay in place for
            // later builds on the same builder.
            AnalysisOptions options = builder.getOptions();
            options.setEntrypoints(entryPoints);
            try {
                return new JsCallGraph(builder.makeCallGraph(options, null), withData);
            } catch (com.ibm.wala.util.CancelException e) {
                // Cancellation becomes a CallGraphException that keeps only the message.
                throw new CallGraphException(e.getMessage());
            }
        }
    }

    /**
     * Functions, their call sites (edges to the functions called there) and allocation sites.
     */
    public static final class JsCallGraph extends SlowSparseNumberedGraph<CallGraphNode> {

        private static final long serialVersionUID = 1L;
        /**
         * Maps each wrapped object to its single vertex; it is transient, so it does not survive
         * serialisation.
         */
        private final transient Map<Object, CallGraphNode> vertices = new HashMap<>();

        JsCallGraph(com.ibm.wala.ipa.callgraph.CallGraph graph, boolean withData) {
            super(1);
            // For every function the edges run function to each of its call sites, and call site
            // to every function WALA says it may reach; a site with no known target keeps no
            // outgoing edge.
            for (CGNode node : graph) {
                CallGraphNode function = vertex(node);
                for (Iterator<CallSiteReference> sites = node.iterateCallSites(); sites.hasNext(); ) {
                    CallSiteReference site = sites.next();
                    CallGraphNode call = vertex(new CallSiteNode(node, site));
                    addEdge(function, call);
                    for (CGNode target : graph.getPossibleTargets(node, site)) {
                        addEdge(call, vertex(target));
                    }
                }
                // withData sits in the loop condition, so with it false no allocation site is
                // visited at all.
                for (Iterator<NewSiteReference> sites = node.iterateNewSites(); withData && sites.hasNext(); ) {
                    addEdge(function, vertex(new DataNode(node, sites.next())));
                }
            }
        }

        private CallGraphNode vertex(Object node) {
            // computeIfAbsent makes the same key always give the same vertex and adds it to the
            // graph only once; this rests on the equals and hashCode of CallSiteNode and DataNode.
            return vertices.computeIfAbsent(node, key -> {
                CallGraphNode vertex = new CallGraphNode(key);
                addNode(vertex);
                return vertex;
            });
        }
    }

    /**
     * A vertex: a function (WALA CGNode), a CallSiteNode or a DataNode.
     */
    public static final class CallGraphNode {

        private final Object node;

        CallGraphNode(Object node) {
            this.node = node;
        }

        public Object getNode() {
            return node;
        }

        @Override
        public String toString() {
            return node.toString();
        }
    }

    /**
     * A call site of a function, at a line of its source.
     */
    public static final class CallSiteNode {

        private final CGNode caller;
        private final CallSiteReference site;

        CallSiteNode(CGNode caller, CallSiteReference site) {
            this.caller = caller;
            this.site = site;
        }

        public ModuleFile getModule() {
            // Uses the first instruction index of the site, or -1 when there is none, which
            // ModuleFile.at turns into a place with no URL.
            IntIterator indices = caller.getIR().getCallInstructionIndices(site).intIterator();
            return ModuleFile.at(caller.getMethod(), indices.hasNext() ? indices.next() : -1);
        }

        public IMethod getFunction() {
            return caller.getMethod();
        }

        @Override
        public boolean equals(Object o) {
            // Equality over caller and site lets a site reached again map to the same vertex.
            return o instanceof CallSiteNode && ((CallSiteNode) o).caller.equals(caller) && ((CallSiteNode) o).site.equals(site);
        }

        @Override
        public int hashCode() {
            return Objects.hash(caller, site);
        }

        @Override
        public String toString() {
            return caller + " @" + site.getProgramCounter() + " " + site.getDeclaredTarget().getDeclaringClass().getName();
        }
    }

    /**
     * An object a function makes, with where it is made (info, an ObjectInfo).
     */
    public static final class DataNode {

        public final Object info;
        private final CGNode function;
        private final NewSiteReference site;

        DataNode(CGNode function, NewSiteReference site) {
            this.function = function;
            this.site = site;
            // The place is computed once, when the node is made.
            this.info = new ObjectInfo(ModuleFile.at(function.getMethod(), function.getIR().getNewInstructionIndex(site)));
        }

        public IMethod getFunction() {
            return function.getMethod();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof DataNode && ((DataNode) o).function.equals(function) && ((DataNode) o).site.equals(site);
        }

        @Override
        public int hashCode() {
            return Objects.hash(function, site);
        }

        @Override
        public String toString() {
            return function + " new " + site.getDeclaredType().getName();
        }
    }

    /**
     * Where an object is made.
     */
    public static final class ObjectInfo {

        public final ModuleFile module;

        ObjectInfo(ModuleFile module) {
            this.module = module;
        }
    }

    /**
     * A place in a source file: its URL and first and last lines of the original source (-1 and
     * no URL for code that is not in a module, such as WALA's own prologue and require.js).
     */
    public static final class ModuleFile {

        private final URL url;
        private final int startLine;
        private final int endLine;

        private ModuleFile(URL url, int startLine, int endLine) {
            this.url = url;
            this.startLine = startLine;
            this.endLine = endLine;
        }

        static ModuleFile at(IMethod method, int instruction) {
            try {
                // Only AstMethods with a non-negative instruction have a source position; any
                // other case ends in the no-URL place.
                Position position = method instanceof AstMethod && instruction >= 0
                        ? ((AstMethod) method).getSourcePosition(instruction) : null;
                ScriptModule module = position == null || position.getURL() == null
                        ? null : ScriptModuleLoader.moduleOf(new File(position.getURL().toURI()));
                if (module != null) {
                    // Both lines go through the module's originalLine, so they refer to the source
                    // before transpiling.
                    return new ModuleFile(position.getURL(), module.originalLine(position.getFirstLine()),
                            module.originalLine(position.getLastLine()));
                }
            } catch (Exception e) {
                // not a place in a module file
            }
            // The fallback for every case that found no module: no URL and lines -1.
            return new ModuleFile(null, -1, -1);
        }

        public URL getUrl() {
            return url;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getEndLine() {
            return endLine;
        }
    }

    /**
     * A call graph could not be built.
     */
    public static final class CallGraphException extends Exception {

        private static final long serialVersionUID = 1L;

        public CallGraphException(String message) {
            super(message);
        }
    }

    /**
     * A path search failed.
     */
    public static final class PathSearchException extends Exception {

        private static final long serialVersionUID = 1L;

        public PathSearchException(String message) {
            super(message);
        }
    }
}
