package unnamed;

/**
 * A condition on three values.
 */
@FunctionalInterface
public interface TriPredicate<A, B, C> {
    boolean test(A first, B second, C third);
}
