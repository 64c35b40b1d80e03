package unnamed;

/**
 * FileContext identified only by its path string; equals and hashCode both use path, so two
 * requests for the same path are interchangeable as set or map keys. path is public and mutable,
 * so it must not change while the object sits in a hash-based collection.
 */
public final class PathRequest extends FileContext {
    public PathRequest(final String path) {
        super(path);
    }

    @Override
    public final FileContext copy() {
        return new PathRequest(this.path);
    }


    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof PathRequest) {
            // A null path throws NullPointerException here.
            return this.path.equals(((PathRequest) obj).path);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.path.hashCode();
    }
}
