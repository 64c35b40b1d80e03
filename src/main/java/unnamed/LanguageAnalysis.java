/*
 * Base for per-language analyses. Subclasses supply the super keyword and source files, which
 * createTransformer passes with the filter to the resolver factory. Method processing, invocation
 * relevance and state creation are fixed here. The static create picks and builds the subclass for
 * a language.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class LanguageAnalysis extends AnalysisTransformer {

    private final TypeResolverFactory visitorFactory;
    public final AnalysisFilter filter;

    public LanguageAnalysis(AnalysisFilter filter, TypeResolverFactory visitorFactory) {

        this.filter = filter;
        this.visitorFactory = visitorFactory;
    }

    @Override
    public final Transformer createTransformer(AnalysisNode root) {

        // The root must be an AbstractRepresentationNode or the cast fails.
        return visitorFactory.transform((AbstractRepresentationNode) root, getSourceFiles(), filter, getSuperKeyword());
    }

    protected abstract String getSuperKeyword();

    /**
     * Maps the method's first out-data variable name to a set holding only the method's parent.
     * The method needs at least one out-data entry, and state must be a TypeAnalysisState.
     */
    @Override
    public final void processMethod(AnalysisState state, ARMethod method) {

        ((TypeAnalysisState) state).addMapping(method, method.getOutData().get(0).getName(), Collections.singleton(method.getParent()));
    }

    @Override
    public final boolean isInvocationRelevant(TypeAnalysisState state, ARType callerType, ARInvocation invocation) {

        return filter.acceptInvocation(state, callerType, invocation);
    }

    protected abstract Set<ARFile> getSourceFiles();

    @Override
    public final AnalysisState createState() {

        return TypeAnalysisState.empty();
    }

    /**
     * Synchronized on the class. Each language is tested separately; a language matched by none
     * leaves analysis null, which the assert reports only when assertions are enabled. For Python
     * with no parser given, the registry's parser is used and filter is ignored. DotNet receives
     * rootPath only together with a filter.
     */
    public synchronized static LanguageAnalysis create(Language language, String rootPath, AnalysisFilter filter, AbstractArParser parser, Map<String, ARType> symbolTable) {

        LanguageAnalysis analysis = null;

        if (language.equals(Language.DotNet))
        {
            if (filter != null) {

                analysis = new DotNetAnalysis(rootPath, filter);
            } else {

                analysis = new DotNetAnalysis();
            }
        }

        if (language.equals(Language.Python)) {

            if (parser == null) {

                analysis = new PythonAnalysis(rootPath, (PythonArParser) AbstractArParser.getParser(language));
            } else {

                if (filter == null) {

                    analysis = new PythonAnalysis(rootPath, (PythonArParser) parser);
                } else {

                    analysis = new PythonAnalysis(rootPath, filter, (PythonArParser) parser);
                }
            }
        }

        if (language.equals(Language.C)) {

            if (filter != null) {

                analysis = new CAnalysis(filter, symbolTable);
            } else {

                analysis = new CAnalysis(symbolTable);
            }
        }

        assert analysis != null;

        return analysis;
    }
}
