/*
 * Fits the shared call-graph analyzer to .NET. The builder is created for DotNet from the imports
 * file and a filter over the traced class names. Elements written as Class:member are split and
 * mapped to a file through pathMapping. A type counts as under the entry only when its file path
 * equals entryPath. analyzeProject only passes its arguments on to the base class.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class DotNetCallGraphAnalyzer extends AbstractCallGraphAnalyzer {
    @Override
    public final void analyzeProject(ProgressListener progressReporter, boolean lineMode, String entryPath, Map<AnalysisLibVulnerableElement, Map<String, Set<Set<String>>>> callGraphInputs,
                                     AbstractArParser fileParser, String importsPath, Set<File> sourceFiles, int totalSteps, Path workDir,
                                     Map<String, Set<Set<String>>> failedSets, DependencyPathRelativizer pathResolver) {
        super.analyzeProject(progressReporter, lineMode, entryPath, callGraphInputs, fileParser, importsPath, sourceFiles, totalSteps, workDir, failedSets, pathResolver);
    }

    @Override
    protected final CallGraphBuilder createBuilder(Set<String> classNames, Consumer<String> errorLogger) {
        // importsPath and fileParser are read from inherited fields when this runs, so they must
        // hold their values by then.
        return CallGraphBuilder.create(Language.DotNet, new File(importsPath), createMatcher(classNames), errorLogger, this.fileParser);
    }

    @Override
    protected String resolveEntryPath(String entry, File entryBase) {
        // The entry base folder plays no part; pathMapping alone gives the path, null for an entry
        // it lacks.
        return pathMapping.get(entry);
    }

    // logs the traced classes and builds a filter matching them
    private CallGraphFilter createMatcher(Set<String> classNames) {
        // Logging sits in its own try, so a failure while turning the names into JSON or writing
        // them still lets the filter be built.
        try {
            logger.log("Trace: " + new Gson().toJson(classNames));
        }
        catch (Throwable e) {
            // logging failures are ignored
        }
        return CallGraphFilter.forClassNames(classNames);
    }

    // collects the class with the given name and its methods from an ar file
    @Override
    protected final Set<ARType> collectTypes(ARFile entryFile, String className) {
        Set<ARType> searchedNodes = new HashSet<>();
        entryFile.getDeclarations().stream()
                .filter(declaration -> (declaration instanceof ARClass) && (declaration.getName().equals(className)))
                .map(targetNode -> {
                    // The class is added as a side step of the map; only its direct declarations
                    // flow on, and of those only methods are kept, so nested types are not
                    // collected.
                    searchedNodes.add(targetNode);
                    return targetNode.getDeclarations();
                })
                .flatMap(Collection::stream)
                .filter(declaration -> declaration instanceof ARMethod)
                .forEach(searchedNodes::add);
        return searchedNodes;
    }

    @Override
    protected final ElementReference parseElement(VulnerableElement vulnerableElement) {
        String elementName = vulnerableElement.getElement();
        String member = "";
        // "Ns.Foo:Bar:" loses its trailing colon and becomes "Ns.Foo:Bar".
        if (elementName.endsWith(":")) {
            elementName = elementName.substring(0,elementName.lastIndexOf(":"));
        }
        if (elementName.contains(":")) {
            // "Ns.Foo:Bar" gives class "Ns.Foo" and member "Bar"; for "A:B:C" the part "C" is
            // dropped; "Ns.Foo" alone keeps an empty member.
            String[] parts = elementName.split(":");
            elementName = parts[0]; // class name
            member = parts[1];   // method name
        }
        // The file path is looked up by class name, null when it is not mapped.
        String path = pathMapping.get(elementName);
        return new ElementReference(path, elementName, member);
    }

    @Override
    protected final boolean existsUnder(ARType node, File entryDir) {
        //extracting the relevant path
        String pathFromDll = node.getFilepath();
        // The entry folder plays no part; the node's path must equal entryPath exactly, with no
        // canonical form applied.
        return pathFromDll.equals(entryPath);
    }
}
