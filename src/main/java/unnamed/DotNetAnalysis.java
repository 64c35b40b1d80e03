/*
 * Plugs .NET into the shared language analysis. Files are parsed by the shared .NET parser and
 * invocations are resolved against one fixed collection class. Type relevance comes from the
 * filter.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * .NET analysis: names resolve through scopes and superclasses, base() yields the superclasses, and
 * types are parsed with the .NET parser against the imports map at rootPath.
 */
public final class DotNetAnalysis extends LanguageAnalysis {
    private final String rootPath;
    /**
     * A class named WSCollection, named in the constructor and handed to each InvocationResolver
     * this analysis creates.
     */
    private final ARClass collection = new ARClass();

    public DotNetAnalysis() {
        // No root path, and an ImportResolver as the filter.
        this(null, new ImportResolver());
    }

    public DotNetAnalysis(String rootPath, AnalysisFilter filter) {
        super(filter, new ScopeTypeResolverFactory());
        this.rootPath = rootPath;
        collection.setName("WSCollection");
    }

    @Override
    protected String getSuperKeyword() {
        return "base";
    }

    @Override
    protected Set<ARFile> getSourceFiles() {
        // An empty, immutable set: this analysis offers no source files of its own.
        return Collections.emptySet();
    }

    @Override
    public ARFile parseFile(FileContext fd) {
        return AbstractArParser.getParser(Language.DotNet).parseFile(fd, rootPath, null);
    }

    @Override
    public List<InvocationTarget> resolveInvocation(ARMethod method, MethodInvocation invocation, List<Set<ARType>> argTypes) {
        // A new resolver is made on each call, but all of them share the same collection class.
        return new InvocationResolver(collection).resolveInvocation(method, invocation, argTypes);
    }

    @Override
    public void reset() {
        // Clears the data of the same shared .NET parser that parseFile uses.
        AbstractArParser.getParser(Language.DotNet).clearData();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isTypeRelevant(TypeAnalysisState state, ARInvocation invocation, ARType type) {
        // The filter's rejectInvocation answer is returned as is.
        return filter.rejectInvocation(state, type, invocation);
    }
}
