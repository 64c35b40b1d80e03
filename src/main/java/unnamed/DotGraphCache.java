package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.Serializer;
import guru.nidi.graphviz.parse.Parser;

/**
 * The dependency graphs (dot files) of an analysis, read once and kept by file path.
 */
public class DotGraphCache {
    /** Graphs by the path of their dot file. */
    public Map<String, MutableGraph> graphs = new HashMap<>();
    /** Folder the graphs were read from. */
    public String directory;
    /** Folder saved graphs go to; their own folder when null. */
    public String outputDirectory;

    public MutableGraph readGraph(String path) {
        MutableGraph graph = graphs.get(path);
        if (graph == null) {
            graph = parse(new File(path));
            graphs.put(path, graph);
        }
        return graph;
    }

    private static MutableGraph parse(File file) {
        try {
            return new Parser().notValidating().read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the dot files of a folder that keep accepts; a graph of a module already known is
     * extended with the new graph's nodes and links.
     */
    public void updateFromDirectory(String dir, Predicate<String> keep) {
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".dot"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!keep.test(file.getPath())) {
                continue;
            }
            String key = directory == null ? file.getPath() : new File(directory, file.getName()).getPath();
            MutableGraph read = parse(file);
            MutableGraph known = graphs.get(key);
            if (known != null) {
                known.add(read.nodes().toArray(new MutableNode[0]));
            } else {
                graphs.put(key, read);
            }
        }
    }

    /** Writes the given graphs back as dot files, into outputDirectory when set. */
    public void saveGraphs(Set<MutableGraph> toSave) {
        graphs.forEach((path, graph) -> {
            if (toSave.contains(graph)) {
                File target = outputDirectory == null ? new File(path) : new File(outputDirectory, new File(path).getName());
                target.getParentFile().mkdirs();
                try {
                    Files.write(target.toPath(), new Serializer().serialize(graph).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    /** The graph of an archive, by the archive's file name or the graph's name. */
    public MutableGraph findGraph(String jarName) {
        String name = new File(jarName).getName();
        for (Map.Entry<String, MutableGraph> e : graphs.entrySet()) {
            if (new File(e.getKey()).getName().equals(name + ".dot") || name.equals(e.getValue().name().value())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** A node name without quotes and statement ends: "\"a.B (x.jar)\";" gives "a.B (x.jar)". */
    public static String stripPunctuation(String name) {
        return name.replace("\"", "").replace(";", "").trim();
    }

    /** A node name without the module in brackets: "a.B (x.jar)" gives "a.B". */
    public static String stripArguments(String name) {
        String stripped = stripPunctuation(name);
        int bracket = stripped.indexOf(" (");
        return bracket < 0 ? stripped : stripped.substring(0, bracket);
    }
}
