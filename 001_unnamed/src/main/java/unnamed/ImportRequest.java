package unnamed;

import com.google.common.base.Objects;

/**
 * FileContext pairing a name, kept in value, with a second string passed as pos. Two requests are
 * equal only when both strings match. hashCode combines both through Guava Objects.hashCode, so it
 * agrees with equals for use as a set or map key.
 */
public final class ImportRequest extends FileContext {
    public ImportRequest(final String name, final String pos) {
        super(name);
        this.second = pos;
    }
    public String second;

    @Override
    public final FileContext copy() {
        return new ImportRequest(this.value, this.second);
    }


    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof ImportRequest) {
            final ImportRequest r = (ImportRequest) obj;
            // The other object's fields receive the equals calls, so a null second or value there
            // throws NullPointerException.
            if (r.second.equals(this.second) && r.value.equals(this.value)) {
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
        return Objects.hashCode(this.value, this.second);
    }
}
