package unnamed;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * One module of a dependency graph (an archive, assembly or source folder): its file name, its
 * path and the names (classes, types or files) it holds.
 */
public class SourceModule {
    private final String fileName;
    private final Path path;
    private final Set<String> names;

    public SourceModule(String fileName, Path path, Set<String> names) {
        this.fileName = fileName;
        this.path = path;
        this.names = names;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getPath() {
        return path;
    }

    public Collection<String> getNames() {
        return names;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceModule && Objects.equals(fileName, ((SourceModule) obj).fileName)
                && Objects.equals(path, ((SourceModule) obj).path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, path);
    }

    @Override
    public String toString() {
        return fileName;
    }
}
