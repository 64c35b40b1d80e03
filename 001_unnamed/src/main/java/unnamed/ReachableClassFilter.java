package unnamed;

/**
 * Accepts a class only when its root lookup resolves and some chain of callers leads back to an
 * entry method.
 */
final class ReachableClassFilter extends AcceptAllFilter {
    private ArchiveReflectionAnalyzer owner;

    /**
     * Takes its assertion status from ArchiveReflectionAnalyzer, not from this class.
     */
    private static boolean assertionsEnabled = !ArchiveReflectionAnalyzer.class.desiredAssertionStatus();

    ReachableClassFilter(ArchiveReflectionAnalyzer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(String className) {
        if (!assertionsEnabled && this.owner.callGraphBuilder.classTable == null) {
            throw new AssertionError();
        } else {
            boolean match = false;
            GraphMethod lookupClass;
            if ((lookupClass = this.owner.callGraphBuilder.classTable
                    .lookupMethod(ConstantValue.of(ClassTable.ROOT, Names.fromClassName(className)))) != null) {
                String theClass = lookupClass.getClassName().toString();
                // This is a substring test against the ROOT name, not an equality check.
                if (ClassTable.ROOT.toString().contains(theClass)) {
                    if (this.hasReachableCaller(lookupClass)) {
                        match = true;
                    }
                }
            }

            return match;
        }
    }

    private boolean hasReachableCaller(GraphMethod graphMethod) {
        // Follows a single caller chain recursively; a cycle in the chain would recurse until the
        // stack overflows.
        if (graphMethod.isEntry() || graphMethod.getCaller() != null && this.hasReachableCaller(graphMethod.getCaller())) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean test(Object p) {
        return this.accept((String) p);
    }
}
