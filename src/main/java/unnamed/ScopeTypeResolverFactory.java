/*
 * Factory that plugs ScopeTypeResolver into TypeResolverFactory.transform, building a fresh
 * resolver for each call.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

public final class ScopeTypeResolverFactory extends TypeResolverFactory {
    @Override
    final DataFlowVisitor createResolver(
            Set<ARFile> files, AnalysisFilter filter, String className) {
        return new ScopeTypeResolver(files, filter, className);
    }
}
