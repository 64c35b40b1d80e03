/*
 * Immutable name-and-version pair for a module. Two instances are equal when both fields match,
 * with nulls compared null-safely, and hashCode uses the same two fields, so instances can serve
 * as set members or map keys.
 */
package unnamed;

import java.util.Objects;

/**
 * A simple wrapper that holds a package identifier - the name and version of a module.
 */
public final class PackageIdentifier {
    private String name;
    private String version;

    public PackageIdentifier(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PackageIdentifier that = (PackageIdentifier)o;
            return Objects.equals(this.name, that.name) && Objects.equals(this.version, that.version);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.name, this.version});
    }
}
