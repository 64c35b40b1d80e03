/*
 * Decides which parts of a call graph the analysis enters by applying one string predicate to a
 * key taken from each type. The two factories each pair a key function with a predicate: class
 * names must match exactly, while file paths match on a substring. Invocations and files go
 * through accepts. Imports are checked on their imported path or name and ignore the analysis
 * state.
 */
package unnamed;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Limits a call graph to the types whose key (class name or file path) is accepted: only their code
 * is entered, and only their imports are parsed at once.
 */
public final class CallGraphFilter implements AnalysisFilter {
    private final Predicate<String> accept;
    private final Function<ARType, String> key;

    public CallGraphFilter(Predicate<String> accept, Function<ARType, String> key) {
        this.accept = accept;
        this.key = key;
    }

    public static CallGraphFilter forClassNames(Set<String> classNames) {
        Function<ARType, String> keyFunc = t -> {
            if (t instanceof LazyARFile) return ((LazyARFile)t).getImportedClassName();
            ARType cls = t.getARClass();
            if (cls == null && t instanceof ARFile) return null; // an assembly: passed on, not entered
            if (cls == null) {
                // Any type other than a file that has no class stops the analysis here, because
                // the exception leaves accepts unhandled.
                throw new UnsupportedOperationException("ARType has no ARClass: " + t.getName());
            }
            return cls.getName();
        };

        return new CallGraphFilter(classNames::contains, keyFunc);
    }

    public static CallGraphFilter forFilePaths(Set<String> filePaths) {
        Function<ARType, String> keyFunc = AbstractRepresentationNode::getFilepath;

        // The key must contain a listed path, so with {"src/app"} the key "/repo/src/app/a.js" is
        // accepted.
        return new CallGraphFilter(s -> filePaths.stream().anyMatch(s::contains), keyFunc);
    }

    private boolean accepts(ARType type) {
        String value = key.apply(type);
        // A null key, such as an assembly file's or a missing path, is refused without consulting
        // the predicate.
        return value != null && accept.test(value);
    }

    @Override
    public boolean acceptInvocation(TypeAnalysisState state, ARType artype, ARInvocation invocation) {
        return accepts(artype);
    }

    @Override
    public boolean rejectInvocation(TypeAnalysisState state, ARType artype, ARInvocation invocation) {
        return accepts(artype);
    }

    @Override
    public boolean acceptImport(TypeAnalysisState state, Import imprt) {
        return acceptImportWithoutState(imprt);
    }

    @Override
    public boolean acceptImportWithoutState(Import imprt) {
        // a class-name filter keys an import by the class it names
        String path = imprt.getImportedFilepath();
        // An import with no imported file path is never accepted. With forClassNames {"a.B"}, an
        // import named "a.B" with path "x/B.java" passes on its name.
        return path != null && (accept.test(path) || accept.test(imprt.getName()));
    }

    @Override
    public boolean acceptFile(ARFile arFile) {
        return accepts(arFile);
    }
}
