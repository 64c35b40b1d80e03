/*
 * Builds WALA class hierarchies and 0-CFA call graphs for Java code, with JDK packages excluded
 * from analysis. load reads a scope file into classTable and a fresh callGraphFactory, and both
 * stay null until it runs. resolveEntries turns class names into entry points. buildGraph makes a
 * graph from them and flags the current thread for unresolved calls. writeDotFile prints a graph's
 * edges.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.callgraph.IAnalysisCacheView;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.util.config.FileOfClasses;
import lombok.SneakyThrows;
import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Java call graphs on the WALA library: the class hierarchy of a scope file, and per set of entry
 * classes a 0-CFA call graph from all their methods, cached by the caller.
 */
public class JavaCallGraphBuilder {
    /**
     * True when assertions are disabled for this class, as fixed at class initialization.
     */
    static boolean assertionsOff = !JavaCallGraphBuilder.class.desiredAssertionStatus();
    /** JDK packages whose bodies are not analysed; only java.lang's own classes stay. */
    private static final String EXCLUSIONS = "java\\/(?!lang\\/[^/]*$).*\njavax\\/.*\nsun\\/.*\njdk\\/.*\ncom\\/sun\\/.*\n";
    /**
     * Parsed once at class initialization; EXCLUSIONS is already set here because static fields
     * initialize in textual order.
     */
    private static final FileOfClasses EXCLUDED = exclusions();
    /** The class-element scope (clean-CVE scope file) last read. */
    static AnalysisScope classFile;

    IAnalysisCacheView callGraphFactory;
    IClassHierarchy classTable;
    Map<String, CallGraph> callGraphs = new ConcurrentHashMap<>();
    Map<String, Boolean> reportedByThread = new ConcurrentHashMap<>();

    @SneakyThrows
    private static FileOfClasses exclusions() {
        return new FileOfClasses(new ByteArrayInputStream(EXCLUSIONS.getBytes(StandardCharsets.UTF_8)));
    }

    static boolean excluded(String internalName) {
        // Takes internal names with slashes. For example, java/util/List and
        // java/lang/reflect/Method match the first pattern, while java/lang/String does not.
        return EXCLUDED.contains(internalName);
    }

    /** Reads a scope file with the JDK exclusions. */
    static AnalysisScope readScope(String scopeFile, ClassLoader loader) throws IOException {
        // The null exclusions argument means readJavaScope applies none itself; the JDK set is
        // attached on the next line.
        AnalysisScope scope = AnalysisScopeReader.instance.readJavaScope(scopeFile, null, loader);
        scope.setExclusions(EXCLUDED);
        return scope;
    }

    @SneakyThrows
    public void load(String scopeFile) {
        // The hierarchy is built first, then a new cache, and then clear drops the graphs and
        // thread reports of any earlier scope.
        this.classTable = ClassHierarchyFactory.make(readScope(scopeFile, JavaCallGraphBuilder.class.getClassLoader()));
        this.callGraphFactory = new AnalysisCacheImpl();
        clear();
    }

    public void clear() {
        this.callGraphs.clear();
        this.reportedByThread.clear();
    }

    static void addClassFile(AnalysisScope scope) {
        classFile = scope;
    }

    /** Every concrete method of the named classes. */
    static Iterable<Entrypoint> resolveEntries(IClassHierarchy classTable, Set<String> classNames, LoggerQueueSingleton logger) {
        List<Entrypoint> entries = new ArrayList<>();
        for (String className : classNames) {
            IClass cls = NodeLookup.findNode(classTable, className);
            // A name missing from the hierarchy is logged and skipped rather than failing, so
            // unknown or empty name sets give fewer or no entry points.
            if (cls == null) {
                logger.log(": entry class not in the class hierarchy: " + className);
                continue;
            }
            for (IMethod method : cls.getDeclaredMethods()) {
                // Abstract and native methods have no bytecode body to start from, so they are
                // left out.
                if (!method.isAbstract() && !method.isNative()) {
                    entries.add(new DefaultEntrypoint(method, classTable));
                }
            }
        }
        return entries;
    }

    /** A 0-CFA call graph; the thread is flagged when a call's class is neither found nor excluded. */
    @SneakyThrows
    static CallGraph buildGraph(IAnalysisCacheView factory, IClassHierarchy classTable, Iterable<Entrypoint> entries) {
        AnalysisScope scope = classTable.getScope();
        AnalysisOptions options = new AnalysisOptions(scope, entries);
        // Reflection is left to the analyzer's own pass (ReflectionAnalysis level).
        options.setReflectionOptions(AnalysisOptions.ReflectionOptions.NONE);
        CallGraph graph = Util.makeZeroCFABuilder(Language.JAVA, options, factory, classTable, scope).makeCallGraph(options, null);
        for (CGNode node : graph) {
            // Only call sites inside application-loader classes are checked.
            if (!isApplication(node.getMethod().getDeclaringClass())) {
                continue;
            }
            for (CallSiteReference site : (Iterable<CallSiteReference>) node::iterateCallSites) {
                // WALA writes class types with a leading L, as in Lcom/x/Foo; dropping it gives
                // com/x/Foo, the form that excluded expects.
                String owner = site.getDeclaredTarget().getDeclaringClass().getName().toString().substring(1);
                // The flag is raised only when the site has no targets, its class is outside the
                // exclusions, and the hierarchy cannot load it. Further such sites set the same
                // flag again.
                if (graph.getPossibleTargets(node, site).isEmpty() && !excluded(owner)
                        && classTable.lookupClass(site.getDeclaredTarget().getDeclaringClass()) == null) {
                    CallGraphRegistry.setThreadFlag(Thread.currentThread().getName(), Boolean.TRUE);
                }
            }
        }
        return graph;
    }

    static boolean isApplication(IClass cls) {
        return cls.getClassLoader().getReference().equals(ClassLoaderReference.Application);
    }

    /** The application part of the graph as dot: one edge per caller and callee method. */
    @SneakyThrows
    static void writeDotFile(CallGraph graph, String file) {
        // The file is created or truncated and written as UTF-8, and try-with-resources closes it
        // even when writing fails.
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("digraph \"call graph\" {");
            for (CGNode node : graph) {
                if (isApplication(node.getMethod().getDeclaringClass())) {
                    // Only the caller has to be an application method; each callee gets its own
                    // line, whatever its loader.
                    graph.getSuccNodes(node).forEachRemaining(to -> out.println("  \"" + node.getMethod().getSignature()
                            + "\" -> \"" + to.getMethod().getSignature() + "\";"));
                }
            }
            out.println("}");
        }
    }
}
