package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * Static helpers shared by the analyses: paths and AR name lookups.
 */
public final class CommandResolver {

    private CommandResolver() {
    }

    /**
     * The type that declares the name as seen from the given type; null when none does.
     */
    public static ARType lookupTypeOwner(ARType type, String name) {
        return ScopeLookup.find(type, name);
    }

    @SafeVarargs
    public static Collection<AbstractRepresentationNode> combine(Collection<? extends AbstractRepresentationNode>... parts) {
        List<AbstractRepresentationNode> all = new ArrayList<>();
        for (Collection<? extends AbstractRepresentationNode> part : parts) {
            all.addAll(part);
        }
        return all;
    }

    public static String canonicalize(String path) {
        return resolveCanonicalPath(new File(path));
    }

    /**
     * The canonical path, or the absolute path when it cannot be had.
     */
    public static String resolveCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * True when the file is the given one or lies under it.
     */
    public static boolean pathMatches(File root, File file) {
        String rootPath = resolveCanonicalPath(root);
        String filePath = resolveCanonicalPath(file);
        return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
    }
}
