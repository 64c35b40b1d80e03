package unnamed;

/**
 * FileContext identified only by its path string; equals and hashCode both use value, so two
 * requests for the same path are interchangeable as set or map keys. value is public and mutable,
 * so it must not change while the object sits in a hash-based collection.
 */
public final class PathRequest extends FileContext {
    public PathRequest(final String path) {
        super(path);
    }

    @Override
    public final FileContext copy() {
        return new PathRequest(this.value);
    }


    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof PathRequest) {
            // A null value throws NullPointerException here.
            return this.value.equals(((PathRequest) obj).value);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }
}
