package unnamed;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.types.ClassLoaderReference;

/**
 * Accepts a class only when its root lookup resolves and its superclass chain leads up to the
 * hierarchy's root class.
 */
final class ReachableClassFilter extends AcceptAllFilter {
    private ArchiveReflectionAnalyzer owner;

    /**
     * Takes its assertion status from ArchiveReflectionAnalyzer, not from this class.
     */
    private static boolean assertionsDisabled = !ArchiveReflectionAnalyzer.class.desiredAssertionStatus();

    ReachableClassFilter(ArchiveReflectionAnalyzer owner) {
        this.owner = owner;
    }

    @Override
    public final boolean accept(String className) {
        if (!assertionsDisabled && this.owner.callGraphBuilder.classTable == null) {
            throw new AssertionError();
        } else {
            boolean match = false;
            IClass cls;
            if ((cls = NodeLookup.findNode(this.owner.callGraphBuilder.classTable, className)) != null) {
                String loaderName = cls.getClassLoader().getName().toString();
                // This is a substring test against the application loader's name, not an equality check.
                if (ClassLoaderReference.Application.toString().contains(loaderName)) {
                    if (this.reachesRootClass(cls)) {
                        match = true;
                    }
                }
            }

            return match;
        }
    }

    private boolean reachesRootClass(IClass type) {
        // Follows the superclass chain up to the hierarchy's root class.
        if (type.getSuperclass() == null || this.reachesRootClass(type.getSuperclass())) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean test(Object value) {
        return this.accept((String) value);
    }
}
