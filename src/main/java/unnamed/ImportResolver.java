/*
 * An analysis filter in which every method returns true for any arguments. No argument is read, so
 * a null state, type, invocation, import or file is accepted as well.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * The filter of an analysis given none: every call is entered and every import is parsed.
 */
public final class ImportResolver implements AnalysisFilter {

    @Override
    public boolean acceptInvocation(TypeAnalysisState state, ARType artype, ARInvocation invocation) {
        return true;
    }

    @Override
    public boolean rejectInvocation(TypeAnalysisState state, ARType artype, ARInvocation invocation) {
        return true;
    }

    @Override
    public boolean acceptImport(TypeAnalysisState state, Import imprt) {
        return true;
    }

    @Override
    public boolean acceptImportWithoutState(Import imprt) {
        return true;
    }

    @Override
    public boolean acceptFile(ARFile arFile) {
        return true;
    }
}
