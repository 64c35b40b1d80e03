package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Names a dependency's file for a trace: its path from the folder holding the dependency (for a
 * library at site-packages/vulnlib, vulnlib/core.py), or its file name outside every dependency.
 */
public final class DependencyPathRelativizer {
    private final List<Path> roots = new ArrayList<>();

    public DependencyPathRelativizer(Collection<Path> dependencyRoots) {
        dependencyRoots.forEach(r -> roots.add(Paths.get(CommandResolver.canonicalize(r.toString()))));
    }

    public String relativePath(String filepath) {
        Path file = Paths.get(CommandResolver.canonicalize(filepath));
        for (Path root : roots) {
            if (file.startsWith(root)) {
                Path base = root.getParent() != null ? root.getParent() : root;
                return base.relativize(file).toString();
            }
        }
        return new File(filepath).getName();
    }
}
