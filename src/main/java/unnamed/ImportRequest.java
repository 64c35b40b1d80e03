package unnamed;

import com.google.common.base.Objects;

/**
 * FileContext pairing a path with a class name. Two requests are
 * equal only when both strings match. hashCode combines both through Guava Objects.hashCode, so it
 * agrees with equals for use as a set or map key.
 */
public final class ImportRequest extends FileContext {
    public ImportRequest(final String path, final String className) {
        super(path);
        this.className = className;
    }
    public String className;

    @Override
    public final FileContext copy() {
        return new ImportRequest(this.path, this.className);
    }


    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof ImportRequest) {
            final ImportRequest other = (ImportRequest) obj;
            // The other object's fields receive the equals calls, so a null className or path there
            // throws NullPointerException.
            if (other.className.equals(this.className) && other.path.equals(this.path)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.path, this.className);
    }
}
