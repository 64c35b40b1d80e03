/*
 * Finds classes reached through reflection in dependency graphs and writes the extra edges back
 * into those graphs. analyze drives the work. It repeatedly scans each graph other than rt.jar,
 * summary and jmod graphs whose file mentions java.lang.reflect, and picks out nodes that link
 * both to java.lang.reflect and to a non-JDK class. It resolves their targets through
 * ReflectionDependencyResolver and queues unseen classes for jdeps, whose output is merged into
 * the shared graph store. When a pass adds nothing, the accumulated dependencies are copied into
 * dependencyNames and linked into the graphs. Failures set the shared failed flag instead of
 * throwing, and analyze returns that flag.
 */
package unnamed;

import guru.nidi.graphviz.attribute.Label;
import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.PortNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import com.ibm.wala.ipa.cha.IClassHierarchy;
import lombok.SneakyThrows;
import lorlerix.analysis.utils.LoggerQueueSingleton;

public class ApplicationLoader {
    private final LoggerQueueSingleton logger;
    private String targetName;
    private DotGraphCache graphStore;
    private File dotDirectory;
    private String classPath;
    private JdepsRunner jdepsRunner;
    /**
     * Maps each root class to the reflection targets resolved for it; it is merged across every
     * pass and later linked into the graphs by extendDotGraph.
     */
    private Map<ClassRef, Set<ClassRef>> dependencies;
    /**
     * Sticky error flag: any failing step sets it, nothing resets it, and analyze returns it.
     */
    private boolean failed;
    /**
     * Maps graph name to node name to node; only successful searches in findNode fill it.
     */
    private Map<String, Map<String, MutableNode>> nodeCache;
    /**
     * Names of nodes found linking both to java.lang.reflect and to a non-JDK class; analyze
     * resets it at its start.
     */
    public Set<String> reflectiveNodes;
    /**
     * Class names queued for jdeps; entries are only added, so each jdeps run covers every class
     * queued so far.
     */
    private Set<String> pendingClasses;
    private ReflectionDependencyResolver resolver;
    /**
     * Class-name view of dependencies, filled at the end of analyze.
     */
    public Map<String, Set<String>> dependencyNames;

    /**
     * Creates the reflection_dots folder under directory for jdeps output; the result of mkdir is
     * ignored, so an existing folder is simply reused.
     */
    public ApplicationLoader(String jarName, String classPath, File directory, IClassHierarchy source, DotGraphCache storage) {
        this.logger = LoggerQueueSingleton.getInstance();
        this.dependencies = new HashMap<>();
        this.failed = false;
        this.nodeCache = new HashMap<>();
        this.pendingClasses = new HashSet<>();
        this.dependencyNames = new HashMap<>();
        this.targetName = jarName;
        this.graphStore = storage;
        this.classPath = classPath;
        this.dotDirectory = new File(directory.getPath() + File.separator + "reflection_dots");
        this.dotDirectory.mkdir();
        this.jdepsRunner = new JdepsRunner(this.dotDirectory, this.logger);
        this.resolver = new ReflectionDependencyResolver(source);
    }

    /**
     * Returns true when any step failed. newReflectionNodes keeps every class seen across passes,
     * so a class never triggers a second pass, while rootDependencies only gathers the current
     * pass's new classes and is reset after jdeps runs.
     */
    public final boolean analyze() {
        var rootDependencies = new HashMap<String, ClassRef>();
        var newReflectionNodes = new HashMap<String, ClassRef>();
        var newDependenciesDiscovered = new HashMap<ClassRef, Set<ClassRef>>();
        this.reflectiveNodes = new HashSet<>();

        // Repeat until a pass over the graphs finds no new reflection targets
        boolean hasNewReflector = true;
        while (hasNewReflector) {
            hasNewReflector = false;
            for (String graphName : this.graphStore.graphs.keySet()) {
                if (this.isUserGraph(graphName) && fileContainsText(graphName, "java.lang.reflect")) {
                    // The maps go in as allRoots then newRoots, and the call returns true only
                    // when resolution found a class not yet in newReflectionNodes.
                    hasNewReflector |= this.loadReflectionGraph(newReflectionNodes, rootDependencies, graphName);
                }
            }

            if (hasNewReflector) {
                // jdeps produces graphs for the newly queued classes, so the next pass can scan
                // them for further reflection.
                this.runJdepsAndUpdate();
                rootDependencies = new HashMap<>();
            }
        }

        this.dependencies.forEach((root, depSet) -> {
            this.dependencyNames.putIfAbsent(root.getClassName(), new HashSet<>());
            this.dependencyNames.get(root.getClassName()).addAll(depSet.stream().map(ClassRef::getClassName).collect(Collectors.toList()));
        });
        newDependenciesDiscovered.putAll(this.dependencies);
        this.extendDotGraph(newDependenciesDiscovered);
        // The path joins the store directory and file name with a doubled separator; the result of
        // delete is ignored, so a missing file is not an error.
        File dot = new File(this.graphStore.directory + File.separator + File.separator + "compound_reflection_jar.dot");
        dot.delete();
        return this.failed;
    }

    @SneakyThrows
    private static boolean fileContainsText(String filePath, String search) {
        File f = new File(filePath);
        try (Scanner scanner = new Scanner(f)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.contains(search)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Splits pendingClasses into batches whose jdeps command stays under 8000 characters, starting
     * from the base command length for classPath and adding each name plus one separator. For
     * example, with a base of 7000 and 499-character names, the first name brings the total to
     * 7500 and the second would reach 8000, so each batch holds one class. If not even the first
     * name fits, or the base alone exceeds 8000, the exception is caught below, logged and sets
     * failed, and the remaining classes are dropped.
     */
    private void runJdepsAndUpdate() {
        try {
            Queue<String> pending = new LinkedList<>(this.pendingClasses);
            int maxPathsLength = this.jdepsRunner.commandLength(this.classPath);

            while (!pending.isEmpty()) {
                int threshold = maxPathsLength;
                List<String> eligible = new LinkedList<>();
                int len = pending.peek().length() + 1;

                while (threshold + len < 8000) {
                    eligible.add(pending.poll());
                    threshold += len;
                    if (pending.isEmpty()) break;
                    len = pending.peek().length() + 1;
                }

                if (eligible.size() == 0 || maxPathsLength > 8000) {
                    throw new DependencyException("jdeps command is too long, cannot run jdeps for classes");
                }

                // Each batch runs jdeps, merges the graphs it wrote that pass isUserGraph into the
                // store and assigns jar paths to targets not yet placed, all before
                // FileCleaner.clean runs on dotDirectory.
                this.jdepsRunner.prepareJdeps(this.classPath, eligible);
                this.graphStore.updateFromDirectory(this.jdepsRunner.getDir().toString(), this::isUserGraph);
                this.updateGraphNodes(this.findUnresolvedTargets(eligible));
                FileCleaner.clean(this.dotDirectory);
            }
        } catch (Exception ex) {
            this.logger.log(": running jdeps and updating dots failed: " + ex.getMessage());
            this.failed = true;
        }
    }

    /**
     * For each root node of each stored graph, the first matching target in ref takes the
     * classpath entry containing the graph's file name without .dot, then is removed so later
     * graphs cannot overwrite it. For example, graph /out/lib.jar.dot yields lib.jar and the first
     * classpath entry containing that text. ref must be a mutable list.
     */
    private void updateGraphNodes(List<ClassRef> ref) {
        List<String> classPaths = Arrays.asList(this.classPath.split(File.pathSeparator));

        for (Map.Entry<String, MutableGraph> e : this.graphStore.graphs.entrySet()) {
            for (MutableNode p : e.getValue().rootNodes()) {
                ClassRef toRemove = null;
                for (ClassRef c : ref) {
                    if (p.name().value().equals(c.getClassName())) {
                        c.jarPath = findClassPathEntry(new File(e.getKey().replace(".dot", "")).getName(), classPaths);
                        toRemove = c;
                        break;
                    }
                }

                if (toRemove != null) {
                    ref.remove(toRemove);
                }
            }
        }
    }

    /**
     * Substring match, so the first entry in classpath order wins, even one whose name merely
     * contains fileName; returns null when none matches.
     */
    private static String findClassPathEntry(String fileName, List<String> classPaths) {
        for (String entry : classPaths) {
            if (entry.contains(fileName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Gathers every resolved target, under any root, whose class was in this batch; a target
     * listed under several roots appears once per root. A target counts as unresolved when its
     * jarPath leads to no graph, or to a graph without a root node of that class name.
     */
    private List<ClassRef> findUnresolvedTargets(List<String> handledClasses) {
        var depTargets = this.dependencies.values().stream().flatMap(Collection::stream).filter((k) -> {
            return handledClasses.contains(k.getClassName());
        }).collect(Collectors.toList());
        LinkedList<ClassRef> needsLocation = new LinkedList<>();

        for (ClassRef dep : depTargets) {
            MutableGraph targetGraph;
            if ((targetGraph = this.loadGraph(dep.jarPath)) != null) {
                if (targetGraph.rootNodes().stream().map(MutableNode::name).noneMatch((name) -> {
                    return name.value().equals(dep.getClassName());
                })) {
                    needsLocation.add(dep);
                }
                continue;
            }
            needsLocation.add(dep);
        }

        return needsLocation;
    }

    /**
     * Reads one graph and returns true only when resolving its reflective calls found dependency
     * classes not yet in allRoots. A read that throws or returns null is logged, sets failed and
     * yields false.
     */
    private boolean loadReflectionGraph(Map<String, ClassRef> allRoots, Map<String, ClassRef> newRoots, String ref) {
        MutableGraph g = null;

        try {
            g = this.graphStore.readGraph(ref);
        } catch (Exception ignored) {
        }

        if (g == null) {
            this.logger.log("failed to load graph for " + ref);
            this.failed = true;
            return false;
        } else {
            Set<MutableNode> reflectionInstanceNodes = new HashSet<>();
            Set<MutableNode> nodesWithParametrizedCall = new HashSet<>();
            Set<MutableNode> entriesWithParametrizedCall = new HashSet();
            Map<MutableNode, Set<PortNode>> targetNodes = new HashMap<>();
            // Each link is classified by its target name: a non-JDK target containing '(' marks
            // the source as calling application code, and a java.lang.reflect target marks it as
            // reflective. Each check also tests the other set, so a node reaches
            // entriesWithParametrizedCall whichever of its links is seen first.
            g.nodes().stream().map(MutableNode::links).flatMap(Collection::stream).forEach((x) -> {
                MutableNode from = (MutableNode) x.from();
                PortNode to = (PortNode) x.to();
                String val = to.name().value();
                // A JDK class is named with rt.jar (Java 8) or its module (java.base, jdk.*) after it.
                if (val.contains("(") && !val.contains("rt.jar") && !val.contains("(java.") && !val.contains("(jdk.")) {
                    nodesWithParametrizedCall.add(from);
                    targetNodes.putIfAbsent(from, new HashSet<>());
                    targetNodes.get(from).add(to);
                    if (reflectionInstanceNodes.contains(from)) {
                        entriesWithParametrizedCall.add(from);
                    }
                }

                if (val.contains("java.lang.reflect")) {
                    reflectionInstanceNodes.add(from);
                    if (nodesWithParametrizedCall.contains(from)) {
                        entriesWithParametrizedCall.add(from);
                    }
                }

            });
            this.reflectiveNodes.addAll(entriesWithParametrizedCall.stream().map((x) -> {
                return x.name().value();
            }).collect(Collectors.toList()));
            // Only the non-JDK targets of nodes that are both reflective and calling application
            // code become candidate roots.
            var targets = targetNodes.entrySet().stream().filter((e) -> {
                return entriesWithParametrizedCall.contains(e.getKey());
            }).map(Map.Entry::getValue).flatMap((x) -> {
                return x.stream();
            }).collect(Collectors.toSet());
            var existingRoots = newRoots;
            // Only targets not already in allRoots come back, and they are added to allRoots here,
            // before the size is measured below.
            var newRootsDict = this.populateRootClassReferences(allRoots, targets);
            var graphName = newRootsDict;
            Set<ClassRef> dependencies = new HashSet<>();
            ArrayList<ClassRef> entries = new ArrayList<>(graphName.values());
            // Classes from a jar named eua-compound-jar are left out of the results.
            Map<ClassRef, Set<ClassRef>> dependencyPaths = this.resolver.findDependencies(entries, Collections.singleton("eua-compound-jar"));
            dependencyPaths.values().forEach(dependencies::addAll);
            dependencyPaths.forEach((k, v) -> {
                this.dependencies.putIfAbsent(k, new HashSet<>());
                this.dependencies.get(k).addAll(v);
            });
            // The count is taken after the new roots were added, so the return value reflects only
            // dependency classes that were new; e.g. if allRoots holds 3 and two dependencies are
            // unseen, it grows to 5 and true is returned.
            var allnodesBeforeFiltering = allRoots.size();
            // New dependencies become roots for the next pass and are queued for jdeps.
            dependencies.stream().filter((c) -> {
                return !allRoots.containsKey(c.getClassName());
            }).forEach((c) -> {
                existingRoots.put(c.getClassName(), c);
                allRoots.put(c.getClassName(), c);
                this.pendingClasses.add(c.getClassName());
            });
            return allRoots.size() != allnodesBeforeFiltering;
        }
    }

    /**
     * Links each root's node to each of its targets and saves every touched graph once at the end.
     * The root node must exist: with assertions disabled, a missing node makes rn.get throw
     * NoSuchElementException.
     */
    private void extendDotGraph(Map<ClassRef, Set<ClassRef>> injectionMap) {
        Set<MutableGraph> graphsToSave = new HashSet<>();

        for (Map.Entry<ClassRef, Set<ClassRef>> entry : injectionMap.entrySet()) {
            ClassRef root = entry.getKey();
            Set<ClassRef> targets = entry.getValue();
            MutableGraph g = this.loadGraph(root.jarPath);
            graphsToSave.add(g);
            Optional<MutableNode> rn = this.findNode(g, root.getClassName());
            assert rn.isPresent();
            MutableNode rootNode = rn.get();

            // Targets in the same jar link to their existing node, others to a node labelled with the jar
            for (ClassRef target : targets) {
                if (target.getJarFileName().equals(root.getJarFileName())) {
                    Optional<MutableNode> tn = this.findNode(this.loadGraph(target.jarPath), target.getClassName());
                    if (tn.isPresent()) {
                        rootNode.addLink(tn.get());
                        continue;
                    }
                    // The missing target is skipped rather than created, and the remaining targets
                    // are still processed.
                    LoggerQueueSingleton.getInstance().log("Error in extendDotGraph: cant find node " + target.getClassName() + " in graph " + g.name());
                    this.failed = true;
                    continue;
                }
                // The label has the 'name (jar)' shape, the same shape populateRootClassReferences
                // reads when it takes the text after '(' as the jar.
                rootNode.addLink(target.getClassName() + " (" + target.getJarFileName() + ")");
            }
        }

        this.graphStore.saveGraphs(graphsToSave);
    }

    /**
     * A null graph yields an empty result. The cache is keyed by graph name, so graphs sharing a
     * name share entries, and a node that is not found is not cached, so it is searched again on
     * each call.
     */
    private Optional<MutableNode> findNode(MutableGraph g, String node) {
        MutableNode entry = null;
        if (g != null) {
            String gname = g.name().value();
            this.nodeCache.putIfAbsent(gname, new HashMap<>());
            Map<String, MutableNode> cachedGraph;
            if ((cachedGraph = this.nodeCache.get(gname)).containsKey(node)) {
                entry = cachedGraph.get(node);
            } else {
                entry = searchNode(cachedGraph, node, g);
            }
        }

        return Optional.ofNullable(entry);
    }

    /**
     * Breadth-first search from the graph's root nodes that follows only links whose target is a
     * MutableNode, so PortNode targets are never visited; binder holds visited names so cycles
     * end. The first node whose name equals node is cached and returned, or null when none is
     * reachable.
     */
    private static MutableNode searchNode(Map<String, MutableNode> cache, String node, MutableGraph graph) {
        Set<String> binder = new HashSet<>();
        Queue<MutableNode> toAnalyze = new LinkedList<>(graph.rootNodes());

        while(!toAnalyze.isEmpty()) {
            MutableNode currentNode;
            String nodeName;
            if (!binder.contains(nodeName = (currentNode = toAnalyze.poll()).name().value())) {
                if (nodeName.equals(node)) {
                    cache.put(node, currentNode);
                    return currentNode;
                }

                binder.add(nodeName);
                Iterator<Link> linkIterator = currentNode.links().iterator();

                while(linkIterator.hasNext()) {
                    Link x = linkIterator.next();
                    if (x.to() instanceof MutableNode) {
                        toAnalyze.add((MutableNode)x.to());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Creates a ClassRef for each target class not already in allRoots and records it both there
     * and in the returned map, so the result holds only the new ones. The class is the name with
     * arguments stripped and trimmed; the jar is the punctuation-stripped name between its first
     * '(' and its last character, or the whole stripped name when there is no '('.
     */
    private Map<String, ClassRef> populateRootClassReferences(Map<String, ClassRef> allRoots, Collection<PortNode> targetNodes) {
        Map<String, ClassRef> nodes = new HashMap<>();
        targetNodes.forEach((x) -> {
            String jarName = DotGraphCache.stripPunctuation(x.name().value());
            String name = x.name().value();
            String cls = DotGraphCache.stripArguments(name).trim();
            if (!allRoots.containsKey(cls)) {
                String jar = jarName;
                if (jarName.contains("(")) {
                    // For example, a stripped name a.B (lib.jar) gives lib.jar.
                    jar = jarName.substring(jarName.indexOf("(") + 1, jarName.length() - 1);
                }

                ClassRef newNode;
                allRoots.put(cls, newNode = new ClassRef(jar, cls));
                nodes.put(cls, newNode);
            }

        });
        return nodes;
    }

    /**
     * An existing .dot path is looked up directly, and any other existing file maps to the store
     * directory plus its file name plus .dot, with doubled slashes or backslashes collapsed; e.g.
     * /libs/a.jar with directory /out gives /out/a.jar.dot. A path not on disk goes to findGraph,
     * and either lookup can return null.
     */
    private MutableGraph loadGraph(String jar) {
        if (new File(jar).exists()) {
            return jar.endsWith(".dot") ? this.graphStore.graphs.get(jar) : this.graphStore.graphs.get((this.graphStore.directory + File.separator + (new File(jar)).getName() + ".dot").replace("\\\\", "\\").replace("//", "/"));
        } else {
            return this.graphStore.findGraph(jar);
        }
    }

    /**
     * Excludes the JDK rt.jar graph, summary graphs and jmod graphs; used both for scanning and
     * for filtering jdeps output.
     */
    private boolean isUserGraph(String graphName) {
        return !graphName.endsWith("rt.jar.dot") && !graphName.endsWith("summary.dot") && !graphName.endsWith("jmod.dot");
    }
}
