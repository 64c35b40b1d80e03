package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * C analysis backed by a shared symbol table. It reports itself as disabled.
 */
public final class CAnalysis extends LanguageAnalysis {
    /**
     * Without a filter, ImportResolver serves as the filter.
     */
    public CAnalysis(Map<String, ARType> symbolTable) {
        super(new ImportResolver(), new ScopedVisitorFactory(symbolTable));
    }

    public CAnalysis(AnalysisFilter filter, Map<String, ARType> symbolTable) {
        super(filter, new ScopedVisitorFactory(symbolTable));
    }

    @Override
    protected String getPrefix() {
        return "";
    }

    @Override
    protected Set<ARFile> getSourceFiles() {
        return Collections.emptySet();
    }

    @Override
    public ARFile parseFile(FileContext fd) {
        AbstractArParser cParser = AbstractArParser.getParser(Language.C);

        // Parses with the shared C parser, using an empty prefix.
        return cParser.parseFile(fd, "", null);
    }

    @Override
    public List<InvocationTarget> resolveInvocation(ARMethod knownMethod, MethodInvocation mi, List<Set<ARType>> types) {

        // The resolver is given a fresh empty class as its context type.
        ARClass placeholder = new ARClass();

        return new InvocationResolver(placeholder).resolveInvocation(knownMethod, mi, types);
    }

    @Override
    public void reset() {

        // Clears data held by the shared C parser between runs.
        AbstractArParser.getParser(Language.C).clearData();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isTypeRelevant(TypeAnalysisState node, ARInvocation invocationAR, ARType typeAR) {

        // The type counts as relevant exactly when the filter rejects the invocation.
        return filter.rejectInvocation(node, typeAR, invocationAR);
    }
}
