/*
 * Finds call-graph paths from nodes that match a start element to call-site nodes that match an
 * end element. collectPaths tries every node against the start element and, from each match, runs
 * a depth-first search whose goal is a call-site node matching the end element; each non-empty
 * path found is kept. A node matches an element when its module, taken from a call site or from
 * object data, lies in the same file as the element and covers the element's lines or, failing
 * that, the node text contains the element's name. Files count as the same when their canonical
 * paths are equal or, under node_modules, when their trailing paths and the nearest package.json
 * name and version agree.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.util.graph.traverse.DFSPathFinder;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.Type;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import unnamed.CallGraphBuilderFactory.PathSearchException;
import unnamed.CallGraphBuilderFactory.JsCallGraph;
import unnamed.CallGraphBuilderFactory.CallGraphNode;
import unnamed.CallGraphBuilderFactory.CallSiteNode;
import unnamed.CallGraphBuilderFactory.DataNode;
import unnamed.CallGraphBuilderFactory.ModuleFile;
import unnamed.CallGraphBuilderFactory.ObjectInfo;

/*
calculate call path to the vulnerability
 */
public class CallPathCollector {

    //each call path start first nodes
    private final LineNumberElement startElement;
    //each call path ends into last node
    private final LineNumberElement endElement;
    /**
     * Iterated for start nodes and also searched by each DFSPathFinder.
     */
    private JsCallGraph graph;
    private int depth = 0;

    public CallPathCollector(LineNumberElement startElement, LineNumberElement endElement, JsCallGraph graph) {
        this.startElement = startElement;
        this.endElement = endElement;
        this.graph = graph;
    }

    public static String relativeSafePath(File root, File file) {
        // Turns the root-relative URI path into a single flat token: "/" becomes "_" and "@", "-"
        // and "." each become "__", so "x/@s/a-b.js" ends as "x___s_a__b__js", and "a-b" and "a.b"
        // give the same result.
        return FileNames.normalize(root.getAbsoluteFile().toURI().normalize().relativize(file.getAbsoluteFile().toURI().normalize()).getPath())
                .replace("/", "_")
                .replace("@", "__")
                .replace("-", "__")
                .replace(".", "__");
    }

    /**
     * collect all the paths between graph nodes inside the endModule to graph nodes
     * inside the startModule.
     *
     * @return the paths found
     */
    public final List<List<CallGraphNode>> collectPaths() throws IOException {

        List<List<CallGraphNode>> pathNodes = new LinkedList<>();

        // Goal test for the depth-first search: only non-constructor call-site nodes in source
        // functions whose module matches endElement end a path.
        Predicate<CallGraphNode> pathToEndElementPredicate = node -> {
            //hidden node that points to interesting call sites
            if (node.toString().startsWith("Node: <ctor for")
                    || node.getNode() instanceof CallSiteNode == false) {
                return false;
            }

            CallSiteNode call = (CallSiteNode) node.getNode();
            boolean matches = false;
            if (isSourceNode(call.getModule().getStartLine(), call.getFunction())) {
                try {
                    //find match on line number or line range
                    matches = matchesElement(node, this.endElement);
                } catch (IOException | DependencyException e) {
                    // Lookup failures make the node a non-goal; a PathSearchException is printed
                    // and likewise leaves matches false.
                    return false;
                } catch (PathSearchException e) {
                    e.printStackTrace();
                }
            }

            return matches;
        };

        // Every node is tried as a start, so each node that matches startElement adds at most one
        // path; an IOException from matchesElement is not caught here and ends the whole
        // collection.
        for (CallGraphNode node : graph) {
            try {
                if (matchesElement(node, startElement)) {
                    //find paths to start point
                    DFSPathFinder<CallGraphNode> pathFinder = new DFSPathFinder<>(graph, node, pathToEndElementPredicate);
                    List<CallGraphNode> nodes = pathFinder.find();
                    // A start with no reachable goal yields null or an empty list and adds
                    // nothing.
                    if (nodes != null && nodes.size() > 0) {
                        pathNodes.add(nodes);
                    }
                }
            } catch (PathSearchException | DependencyException e) {
                e.printStackTrace();
            }
        }

        return pathNodes;
    }


    /**
     * Can an actual call target the given vulnerable function?
     *
     * @return does incomingFunction calls vulnerableFunction
     */
    private boolean matchesElement(CallGraphNode node, LineNumberElement element) throws IOException, PathSearchException, DependencyException {
        ModuleFile matchElement = null;
        boolean matches = false;
        // Only call-site nodes and data nodes whose ObjectInfo has a module can supply a module;
        // any other node leaves matchElement null and the method returns false.
        if (node.getNode() instanceof CallSiteNode) {   //detect vulnerability as a call
            CallSiteNode site = (CallSiteNode) node.getNode();
            if (isSourceNode(site.getModule().getStartLine(), site.getFunction())) {
                matchElement = site.getModule();
            }
        }
        if (node.getNode() instanceof DataNode) { //detect vulnerability as a data
            DataNode dataNode = (DataNode) node.getNode();
            if (dataNode.info instanceof ObjectInfo) {
                ObjectInfo objectInfo = (ObjectInfo) dataNode.info;
                if (objectInfo.module != null && isSourceNode(objectInfo.module.getStartLine(), dataNode.getFunction()))
                    matchElement = objectInfo.module;
            }
        }

        if (matchElement != null && sameFile(element, matchElement)) {
            Set<String> elements = element.getElements();
            // matches is still false here, so coversLineRange starts from false.
            matches = coversLineRange(matchElement, element, matches);
            // The name fallback tests only the first non-blank name and then stops: the name
            // "merge" matches a node whose text contains "merge)".
            if (matches == false && elements.size() > 0) {
                Iterator<String> iterator = elements.iterator();
                while (iterator.hasNext()) {
                    String elementName = iterator.next();
                    if (StringUtils.isNotBlank(elementName)) {
                        matches = node.toString().contains(elementName + ")");
                        break;
                    }
                }
            }
        }
        return matches;
    }

    private boolean coversLineRange(ModuleFile module, LineNumberElement element, boolean matches) throws IOException, DependencyException {
        if (module == null) {
            matches = true;
        } else if (element.startline == 0 && element.endLine == Integer.MAX_VALUE) { //lines not specified
            matches = true;
        } else if (element.endLine != 0 && element.startline != -1) {
            // The start element is matched by module containment; any other element, asserted to
            // be endElement, goes through coversLine's element lookup.
            if (element.equals(startElement)) { // compare module lines
                if (inLineRange(element, module))
                    matches = true;
            } else
                matches = coversLine(element, module);
        }
        return matches;
    }

    private static boolean isSourceNode(int line, IMethod function) {
        //negative lines and .js or moduleSource locations are rejected
        if (line < 0)
            return false;
        if (function.getDeclaringClass().getName().toString().endsWith(".js") || function.getDeclaringClass().getName().toString().endsWith("moduleSource"))
            return false;
        return true;
    }

    private boolean coversLine(LineNumberElement vulnerability, ModuleFile module) throws IOException, DependencyException {
        assert vulnerability.equals(endElement);
        boolean covered = false;
        File file = vulnerability.getFileName();
        // This lookup runs outside the try, so its failures propagate instead of falling back to
        // inLineRange.
        Set<Element> elementsStartLine = new NameGetter(String.valueOf(vulnerability.startline), file.getCanonicalPath(), Type.LINE.toString(), file.getParent()).find();
        try {
            // Picks, among elements reported at the vulnerability's start line, the one whose end
            // line is nearest the vulnerability's end line; an empty set gives null, whose field
            // access throws and sends control to the fallback below.
            Element nearStartLine = closestElement(elementsStartLine, vulnerability.endLine);
            int functionStartLine = nearStartLine.startLine;
            // Covered when some element found at the module's start line begins on the same line
            // as the chosen element, that is, both lines resolve to one element start.
            covered = new NameGetter(String.valueOf(module.getStartLine()), file.getCanonicalPath(), Type.LINE.toString(), file.getParent()).find().stream().anyMatch(el -> {
                if (el.startLine == functionStartLine)
                    return true;
                return false;
            });
        } catch (Exception e) {
            if (inLineRange(vulnerability, module))
                covered = true;
        }
        return covered;
    }

    private static boolean inLineRange(LineNumberElement vulnerability, ModuleFile module) {
        // The vulnerability 10–50 contains the module 12–40; a module with no positive end line
        // counts as ending at Integer.MAX_VALUE, so it is contained only when
        // vulnerability.endLine is Integer.MAX_VALUE too.
        int moduleEndLineNumber = endLineOf(module);
        //vulnerability lines included in target module lines.
        if (module.getStartLine() >= vulnerability.startline && vulnerability.endLine >= moduleEndLineNumber)
            return true;
        return false;
    }

    private static int endLineOf(ModuleFile module) {
        int maxLine = Integer.MAX_VALUE;
        if (module.getEndLine() > 0)
            maxLine = module.getEndLine();
        return maxLine;
    }

    private static Element closestElement(Set<Element> elementsStartLine, int endLine) {
        Element closest = null;
        int smallestDistance = Integer.MAX_VALUE;
        for (Element element : elementsStartLine) {
            int distance = Math.abs(element.endLine - endLine);
            // The strict comparison keeps the first element met on ties, in the set's iteration
            // order.
            if (distance < smallestDistance) {
                smallestDistance = distance;
                closest = element;
            }
        }
        return closest;
    }

    private static boolean sameFile(LineNumberElement vulnerability, ModuleFile module) {
        boolean sameFile = false;
        try {
            URL targetUrl = module.getUrl();
            // The file part of the module URL is canonicalized so both sides compare as absolute,
            // resolved paths.
            File file = new File(targetUrl.getFile());
            String moduleFileName = file.getCanonicalPath();
            String vulnerabilityFileName = vulnerability.fileName.getCanonicalPath();
            sameFile = moduleFileName.equals(vulnerabilityFileName);
            /**
             * check if both names match inside node_modules
             */
            if (sameFile == false) {
                // The text after the last node_modules occurrence, "/lodash/x.js" for both
                // /a/node_modules/lodash/x.js and /b/node_modules/lodash/x.js.
                String moduleLeaf = afterNodeModules(moduleFileName);
                String vulnerabilityLeaf = afterNodeModules(vulnerabilityFileName);
                if (StringUtils.isNotBlank(moduleLeaf) && StringUtils.isNotBlank(vulnerabilityLeaf)) { //can be different path but similar files, versions
                    if (moduleLeaf.equals(vulnerabilityLeaf)) {
                        // Equal leaves are not enough: the nearest package.json of each file must
                        // give the same non-blank name and then the same non-blank version; a
                        // blank value on either side leaves sameFile false.
                        File file1 = findPackageJson(moduleFileName);
                        File file2 = findPackageJson(vulnerabilityFileName);
                        if (file1 == null || file2 == null)
                            return false;

                        String pack1 = NodeModuleUtils.getPackageField(file1.getParentFile(), "name");
                        String pack2 = NodeModuleUtils.getPackageField(file2.getParentFile(), "name");

                        if (StringUtils.isNotBlank(pack1) && StringUtils.isNotBlank(pack2))
                            if (pack1.equals(pack2)) {

                                String version1 = NodeModuleUtils.getPackageField(file1.getParentFile(), "version");
                                String version2 = NodeModuleUtils.getPackageField(file2.getParentFile(), "version");
                                // versions should be similar as well.
                                if (StringUtils.isNotBlank(version1) && StringUtils.isNotBlank(version2)) {
                                    sameFile = version1.equals(version2);
                                }
                            }
                    }
                }
            }
        } catch (IOException e) {
            // If canonicalization fails, the files count as different.
            return false;
        }
        return sameFile;
    }

    public static String afterNodeModules(String filename) {
        String nodeModulesLeaf = null;
        if (filename.contains("node_modules")) {
            // Splits on every occurrence and keeps the last piece, the deepest package's part; a
            // path without node_modules yields null, which the caller's isNotBlank rejects.
            String[] parts = filename.split("node_modules");
            nodeModulesLeaf = parts[parts.length - 1];
        }
        return nodeModulesLeaf;
    }

    private static File findPackageJson(String vulnerabilityFileName) {
        AtomicReference<File> jsonFileAtomic = new AtomicReference<>();
        // Starts at the file's own directory and climbs toward the filesystem root, stopping once
        // a directory holds package.json, so the nearest one wins.
        File folder = new File(vulnerabilityFileName);
        if (folder.isFile())
            folder = folder.getParentFile();
        while (jsonFileAtomic.get() == null && folder != null) {
            Arrays.stream(folder.listFiles()).forEach(file -> {
                if (file.getName().equals("package.json"))
                    jsonFileAtomic.set(file);
            });
            folder = folder.getParentFile();
        }
        return jsonFileAtomic.get();
    }
}
