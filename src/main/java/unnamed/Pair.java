/*
 * Holds two values and compares and hashes by both, allowing null on either side.
 */
package unnamed;

import java.util.Objects;

/**
 * Two values returned together; equal when both values are equal.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test lets an instance of a subclass equal a plain Pair holding the same
        // values.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
