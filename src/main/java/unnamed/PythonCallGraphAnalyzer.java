/*
 * Python specialisation of the call-graph analyzer. It builds Python call graphs limited to one
 * rough path's files, resolves entries against the canonical entry directory, collects the
 * non-class, non-file declarations reachable from the entry file, and splits vulnerable element
 * strings into file, class and member parts for matching.
 */
package unnamed;

import com.google.common.collect.Queues;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class PythonCallGraphAnalyzer extends AbstractCallGraphAnalyzer {
    @Override
    protected final CallGraphBuilder createBuilder(Set<String> pathsForCallGraph, Consumer<String> errorConsumer) {
        return CallGraphBuilder.create(Language.Python, new File(importsPath),
                this.buildFilter(pathsForCallGraph), errorConsumer, fileParser);
    }

    @Override
    @SneakyThrows
    protected final String resolveEntryPath(String entry, File entryBase) {
        // The base is made canonical and then joined with the relative entry, so the parsed file
        // path matches the canonical paths used when reporting traces.
        return Paths.get(entryBase.getCanonicalPath(), entry).toAbsolutePath().toString();
    }

    private CallGraphFilter buildFilter(Set<String> pathsForCallGraph) {

        try {
            // The file list is logged as JSON before the filter is built; logging errors never
            // stop the build.
            logger.log("Trace: " + new Gson().toJson(pathsForCallGraph));
        } catch (Throwable e) {
            // trace logging only, failures are ignored
        }

        return CallGraphFilter.forFilePaths(pathsForCallGraph);
    }

    @Override
    protected final Set<ARType> collectTypes(ARFile entryFile, String entry) {
        // Breadth-first walk over declarations starting at the entry file.
        ArrayDeque<ARType> nodes = Queues.newArrayDeque();
        nodes.add(entryFile);
        Set<ARType> modules = new HashSet<>();
        while (!nodes.isEmpty()) {
            ARType node = nodes.poll();
            // don't include classes and files
            if (!(node instanceof ARClass || node instanceof ARFile)) {
                modules.add(node);
            }
            nodes.addAll(node.getDeclarations());
        }
        return modules;
    }

    @Override
    protected final ElementReference parseElement(VulnerableElement vulnerableElement) {
        String element = vulnerableElement.getElement();
        String className = null;
        String member = null;
        String filePath = null;

        // The expected form is "file@class&member*...", e.g. "pkg/mod.py@Klass&run*x" gives file
        // "pkg/mod.py", class "Klass" and member "run"; without "&" the class runs up to "*" and
        // the member stays null.
        try {
            if (element.contains("&")) {
                className = element.substring(element.indexOf("@") + 1, element.indexOf("&"));
            } else {
                className = element.substring(element.indexOf("@") + 1, element.indexOf("*"));
            }
        } catch (Exception ex) {
            // could not parse className
        }
        try {
            if (element.contains("&")) {
                member = element.substring(element.indexOf("&") + 1, element.indexOf("*"));
            }
        } catch (Exception ex) {
            // could not parse member
        }
        // Each part is parsed on its own, and a part whose markers are missing or out of order
        // stays null instead of failing the whole element.
        try {
            filePath = element.substring(0, element.indexOf("@"));
        } catch (Exception ex) {
            // could not parse filePath
        }
        return new ElementReference(filePath, className, member, new VersionMatcher());
    }
}
