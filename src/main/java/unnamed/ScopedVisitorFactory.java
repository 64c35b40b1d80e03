/*
 * Builds ScopedDataFlowVisitor instances through the createResolver hook, handing each one the map
 * given at construction together with that call's files, filter and class name.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Supplies visitors that share one name-to-type map for resolving declarations.
 */
public final class ScopedVisitorFactory extends TypeResolverFactory {
    private final Map<String, ARType> typesByName;

    public ScopedVisitorFactory(final Map<String, ARType> typesByName) {
        this.typesByName = typesByName;
    }

    @Override
    final DataFlowVisitor createResolver(
            final Set<ARFile> files, final AnalysisFilter filter, final String className) {
        return new ScopedDataFlowVisitor(files, filter, className, typesByName);
    }
}
