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

public final class DotNetElementMapper extends AbstractCallGraphAnalyzer {
    @Override
    public final void analyzeProject(ProgressListener progress, boolean analyzeInheritedPackages, String projectName, Map<AnalysisLibVulnerableElement, Map<String, Set<Set<String>>>> vulnerabilitiesPaths,
                                     AbstractArParser fileParser, String workDirName, Set<File> projectFiles, int maxPathLength, Path projectRoot,
                                     Map<String, Set<Set<String>>> pathMapping, DependencyPathRelativizer relativizer) {
        super.analyzeProject(progress, analyzeInheritedPackages, projectName, vulnerabilitiesPaths, fileParser, workDirName, projectFiles, maxPathLength, projectRoot, pathMapping, relativizer);
    }

    @Override
    protected final CallGraphBuilder createBuilder(Set<String> sourceFiles, Consumer<String> errorLogger) {
        return CallGraphBuilder.create(Language.DotNet, new File(projectRoot), createMatcher(sourceFiles), errorLogger, this.fileParser);
    }

    @Override
    protected String resolveEntryPath(String filePath, File outDir) {
        return pathMapping.get(filePath);
    }

    // logs the traced classes and builds a filter matching them
    private CallGraphFilter createMatcher(Set<String> sourceFiles) {
        try {
            Gson gson = new Gson();
            String gsonTrace = gson.toJson(sourceFiles);
            logger.log("Trace: " + gsonTrace);
        }
        catch (Throwable e) {
            // logging failures are ignored
        }
        return CallGraphFilter.forClassNames(sourceFiles);
    }

    // collects the class with the given name and its methods from an ar file
    @Override
    protected final Set<ARType> collectTypes(ARFile dot, String elementSource) {
        Set<ARType> searchedNodes = new HashSet<>();
        dot.getDeclarations().stream()
                .filter(declaration -> (declaration instanceof ARClass) && (declaration.getName().equals(elementSource)))
                .map(targetNode -> {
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
        String elementSource = "";
        if (elementName.endsWith(":")) {
            elementName = elementName.substring(0,elementName.lastIndexOf(":"));
        }
        if (elementName.contains(":")) {
            String[] parts = elementName.split(":");
            elementName = parts[0]; // class name
            elementSource = parts[1];   // method name
        }
        String path = pathMapping.get(elementName);
        return new ElementReference(path, elementName, elementSource);
    }

    @Override
    protected final boolean existsUnder(ARType node, File dll) {
        //extracting the relevant path
        String pathFromDll = node.getFilepath();
        return pathFromDll.equals(entryPath);
    }
}
