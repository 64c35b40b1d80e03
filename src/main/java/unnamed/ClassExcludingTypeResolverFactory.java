/*
 * Factory that plugs ClassExcludingTypeResolver into TypeResolverFactory.transform, building a
 * fresh resolver for each call.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

public final class ClassExcludingTypeResolverFactory extends TypeResolverFactory {
    @Override
    final DataFlowVisitor createResolver(
            Set<ARFile> files, AnalysisFilter filter, String className) {
        return new ClassExcludingTypeResolver(files, filter, className);
    }
}
