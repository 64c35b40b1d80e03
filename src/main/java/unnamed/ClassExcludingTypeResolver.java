/*
 * Adds no resolution logic of its own. Construction goes straight to DataFlowVisitor, and the only
 * override narrows which AR types the visitor accepts.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/*
DataFlowVisitor that does not accept ARClass instances
 */

public final class ClassExcludingTypeResolver extends DataFlowVisitor {
    public ClassExcludingTypeResolver(Set<ARFile> files, AnalysisFilter filter, String className) {
        super(files, filter, className);
    }

    @Override
    final boolean accepts(ARType type) {
        // Every subtype of ARClass is rejected too, because instanceof matches subclasses.
        return !(type instanceof ARClass);
    }
}
