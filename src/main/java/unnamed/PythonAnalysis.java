/*
 * Adapts the Python parser to the shared language analysis. Parsing goes to the parser, invocation
 * targets are resolved by a new InvocationResolver over one shared class node, and reset clears
 * the parser's cached data. getSourceFiles reports no files of its own.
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
 * Python analysis: names resolve past class scopes, super() yields the superclasses, and imports
 * are parsed with the Python parser against the imports map at rootPath.
 */
public final class PythonAnalysis extends LanguageAnalysis {
    private final String rootPath;
    private final PythonArParser parser;
    /**
     * One class node shared by every resolveInvocation call, so each new resolver works on the
     * same object; its name is set in the constructor.
     */
    private final ARClass collection = new ARClass();

    public PythonAnalysis(String rootPath, PythonArParser parser) {
        this(rootPath, new ImportResolver(), parser);
    }

    public PythonAnalysis(String rootPath, AnalysisFilter filter, PythonArParser parser) {
        super(filter, new ClassExcludingTypeResolverFactory());
        this.rootPath = rootPath;
        this.parser = parser;
        collection.setName("WSCollection");
    }

    @Override
    protected String getSuperKeyword() {
        return "super";
    }

    @Override
    protected Set<ARFile> getSourceFiles() {
        return Collections.emptySet();
    }

    @Override
    public ARFile parseFile(FileContext fd) {
        // rootPath is handed to the parser as the imports path, with no project folder.
        return parser.parseFile(fd, rootPath, null);
    }

    @Override
    public List<InvocationTarget> resolveInvocation(ARMethod method, MethodInvocation invocation, List<Set<ARType>> argTypes) {
        // A resolver is built per call, so only what is kept in collection outlasts a single
        // resolution.
        return new InvocationResolver(collection).resolveInvocation(method, invocation, argTypes);
    }

    @Override
    public void reset() {
        // Only the parser's data is cleared; collection stays as it is.
        parser.clearData();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isTypeRelevant(TypeAnalysisState state, ARInvocation invocation, ARType type) {
        return filter.rejectInvocation(state, type, invocation);
    }
}
