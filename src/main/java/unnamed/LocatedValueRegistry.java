package unnamed;

/**
 * The marker object that {@link LocatedValue} creates once when it loads.
 */
final class LocatedValueRegistry {
}
