package unnamed;

/**
 * The scope pass of .NET trees; it declares names as the base pass does.
 */
public final class ScopeInitializer extends ScopeVisitor {
}
