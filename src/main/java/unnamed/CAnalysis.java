/*
 * Adapts the shared language-analysis pipeline to C. Both constructors hand the base class a
 * resolver factory built on the given symbol table. Each per-language hook either returns a fixed
 * empty value or delegates to the registry's shared C parser or to a fresh invocation resolver.
 */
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

public final class CAnalysis extends LanguageAnalysis {
    /**
     * Without a filter, an ImportResolver serves as the analysis filter.
     */
    public CAnalysis(Map<String, ARType> symbolTable) {
        super(new ImportResolver(), new ScopedVisitorFactory(symbolTable));
    }

    public CAnalysis(AnalysisFilter filter, Map<String, ARType> symbolTable) {
        super(filter, new ScopedVisitorFactory(symbolTable));
    }

    @Override
    protected String getSuperKeyword() {
        return "";
    }

    @Override
    protected Set<ARFile> getSourceFiles() {
        return Collections.emptySet();
    }

    @Override
    public ARFile parseFile(FileContext fd) {
        // Parsing and reset both use the registry's C parser, so reset acts on the same instance
        // that parseFile fills.
        return AbstractArParser.getParser(Language.C).parseFile(fd, "", null);
    }

    @Override
    public List<InvocationTarget> resolveInvocation(ARMethod caller, MethodInvocation invocation, List<Set<ARType>> argTypes) {

        // A new resolver over a new ARClass is built on every call, so nothing is carried between
        // invocations.
        return new InvocationResolver(new ARClass()).resolveInvocation(caller, invocation, argTypes);
    }

    @Override
    public void reset() {

        AbstractArParser.getParser(Language.C).clearData();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isTypeRelevant(TypeAnalysisState state, ARInvocation invocation, ARType type) {

        // Relevance here is the filter's rejectInvocation result, with the type passed before the
        // invocation.
        return filter.rejectInvocation(state, type, invocation);
    }
}
