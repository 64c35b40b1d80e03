/*
 * Rewrites line numbers in a parsed tree from transpiled-code lines back to original-source lines,
 * using a JSON array of Mapping entries. The constructor loads the map into lineMap and then
 * visits every node, so building the object does all the work. A node's line, less the
 * ScriptModule prologue lines, is looked up and replaced when present, and a script or function
 * end line is remapped the same way through reflection.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ScriptNode;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;

public final class SourceMapLineMapper implements NodeVisitor {

    /**
     * Maps each generated line to the largest original line mapped to it.
     */
    private Map<Integer, Integer> lineMap = new HashMap<Integer, Integer>();
    private int lineOffset = ScriptModule.PROLOGUE_LINES;
    private static Set<File> mapsCache = new HashSet<File>();

    public SourceMapLineMapper(final AstRoot rootNode, final File map) {
        loadMappings(map);
        rootNode.visit(this);
    }

    private void loadMappings(final File map) {
        Gson gson = new Gson();
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(map));
            Mapping[] mappings = gson.fromJson(reader, Mapping[].class);
            for (Mapping mapping : mappings) {
                Integer key = mapping.getGeneratedLine();
                // Entries with a generated line of zero or less, or with no original line, are
                // skipped.
                if (key > 0 && mapping.getOriginalLine() != null) {
                    if (!lineMap.containsKey(key)) {
                        lineMap.put(key, mapping.getOriginalLine());
                    }
                    // Keeps the maximum: mappings 5→12, 5→10 and 5→14 leave 5→14.
                    if (lineMap.get(key) < mapping.getOriginalLine()) {
                        lineMap.put(key, mapping.getOriginalLine());
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean visit(AstNode node) {
        int transpiledLine = node.getLineno() - lineOffset;
        if (node != null && lineMap.get(transpiledLine) != null && transpiledLine > 0 && lineMap.containsKey(transpiledLine)) {
            node.setLineno(lineMap.get(transpiledLine));
        }
        // A function's (or script's) end line is mapped the same way; Rhino sets it only once.
        if (node instanceof ScriptNode && lineMap.get(((ScriptNode) node).getEndLineno() - lineOffset) != null) {
            setEndLine((ScriptNode) node, lineMap.get(((ScriptNode) node).getEndLineno() - lineOffset));
        }
        // Returning true makes the visitor descend into every child.
        return true;
    }

    private static void setEndLine(ScriptNode node, int line) {
        try {
            Field endLine = ScriptNode.class.getDeclaredField("endLineno");
            endLine.setAccessible(true);
            endLine.setInt(node, line);
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
