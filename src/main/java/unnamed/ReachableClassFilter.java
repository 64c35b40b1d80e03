package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.types.ClassLoaderReference;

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
            IClass lookupClass;
            if ((lookupClass = NodeLookup.findNode(this.owner.callGraphBuilder.classTable, className)) != null) {
                String theClass = lookupClass.getClassLoader().getName().toString();
                // This is a substring test against the application loader's name, not an equality check.
                if (ClassLoaderReference.Application.toString().contains(theClass)) {
                    if (this.hasReachableCaller(lookupClass)) {
                        match = true;
                    }
                }
            }

            return match;
        }
    }

    private boolean hasReachableCaller(IClass graphMethod) {
        // Follows the superclass chain up to the hierarchy's root class.
        if (graphMethod.getSuperclass() == null || this.hasReachableCaller(graphMethod.getSuperclass())) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean test(Object p) {
        return this.accept((String) p);
    }
}
