/*
 * Identifies a class by its name and the path of the jar that holds it; both take part in equality
 * and hashing.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

public final class ClassRef {
    private String className;
    /**
     * Package-private and reassigned by ApplicationLoader; because it feeds hashCode, changing it
     * alters the hash of a ClassRef already stored as a hash-set element or map key.
     */
    String jarPath;

    public final String getClassName() {
        return this.className;
    }

    public ClassRef(String jarPath, String className) {
        this.className = className;
        this.jarPath = jarPath;
    }

    /**
     * An absolute path gives only its file name, e.g. /libs/a.jar gives a.jar, while a relative
     * path is returned whole. jarPath must not be null, or Paths.get throws.
     */
    public final String getJarFileName() {
        Path path = Paths.get(this.jarPath);
        return path.isAbsolute() ? path.getFileName().toString() : this.jarPath;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ClassRef classRef = (ClassRef)o;
            return Objects.equals(this.className, classRef.className) && Objects.equals(this.jarPath, classRef.jarPath);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.className, this.jarPath);
    }
}
