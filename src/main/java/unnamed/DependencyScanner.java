package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;

/**
 * Reads a folder of dependency graphs, one dot file per module, into the modules and their entry
 * names: a module that is none of the dependencies (the application) enters through every name
 * with outgoing links; a dependency's module has no entries.
 */
public class DependencyScanner {

    public static Map<SourceModule, Set<String>> scanDirectory(String dotsDir, DotGraphCache cache, Map<Path, String> pathToSha1) {
        Map<SourceModule, Set<String>> modules = new HashMap<>();
        File[] dots = new File(dotsDir).listFiles((d, name) -> name.endsWith(".dot") && !name.equals("summary.dot"));
        if (dots == null) {
            return modules;
        }
        if (cache.directory == null) {
            cache.directory = dotsDir;
        }
        Arrays.sort(dots);
        for (File dot : dots) {
            MutableGraph graph = cache.readGraph(dot.getPath());
            String fileName = dot.getName().substring(0, dot.getName().length() - ".dot".length());
            Path library = pathToSha1.keySet().stream().filter(p -> p.getFileName() != null && p.getFileName().toString().equals(fileName))
                    .findFirst().orElse(null);
            Set<String> names = new HashSet<>();
            Set<String> entries = new HashSet<>();
            for (MutableNode node : graph.nodes()) {
                String name = node.name().value();
                if (isOwnName(name, fileName)) {
                    names.add(DotGraphCache.stripArguments(name));
                    if (library == null && !node.links().isEmpty()) {
                        entries.add(DotGraphCache.stripArguments(name));
                    }
                }
                for (Link link : node.links()) {
                    String target = link.to().name().value();
                    if (isOwnName(target, fileName)) {
                        names.add(DotGraphCache.stripArguments(target));
                    }
                }
            }
            modules.put(new SourceModule(fileName, library != null ? library : dot.toPath(), names), entries);
        }
        return modules;
    }

    /** A name without a module in brackets, or with this module's own. */
    private static boolean isOwnName(String name, String module) {
        String stripped = DotGraphCache.stripPunctuation(name);
        return !stripped.contains(" (") || stripped.endsWith("(" + module + ")");
    }
}
