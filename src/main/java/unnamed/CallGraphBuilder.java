package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;

/**
 * Builds the AR call graph of entry files: runs the language's type analysis through the solver,
 * which records the call sites on the types.
 */
public final class CallGraphBuilder {
    private final Language language;
    private final File root;
    private final CallGraphFilter filter;
    private final Consumer<String> errorConsumer;
    private final AbstractArParser parser;

    private CallGraphBuilder(Language language, File root, CallGraphFilter filter, Consumer<String> errorConsumer, AbstractArParser parser) {
        this.language = language;
        this.root = root;
        this.filter = filter;
        this.errorConsumer = errorConsumer;
        this.parser = parser;
    }

    public static CallGraphBuilder create(Language language, File root, CallGraphFilter filter, Consumer<String> errorConsumer, AbstractArParser parser) {
        return new CallGraphBuilder(language, root, filter, errorConsumer, parser);
    }

    /**
     * Solves each entry file from its start, then each of its given types with the state the file
     * ends in, so that the names the file defines or imports are known inside them.
     */
    public void build(Map<ARFile, Set<ARType>> fileToModules) {
        LanguageAnalysis analysis = LanguageAnalysis.create(language, root.getPath(), filter, parser, new HashMap<>());
        AnalysisSolver solver = new AnalysisSolver(errorConsumer);
        for (Map.Entry<ARFile, Set<ARType>> entry : fileToModules.entrySet()) {
            ARFile file = entry.getKey();
            Map<ARType, AnalysisState> states = new HashMap<>();
            states.put(file, analysis.createState());
            AnalysisContext context = solver.solve(entries(states), analysis, states);

            AnalysisState fileState = context.stateByNode.getOrDefault(file, analysis.createState());
            states = new HashMap<>();
            for (ARType type : entry.getValue()) {
                if (!(type instanceof ARClass)) { // a class body runs within its file
                    states.put(type, fileState.clone());
                }
            }
            if (!states.isEmpty()) {
                solver.solve(entries(states), analysis, states);
            }
        }
    }

    private static Set<ARTypeEntry> entries(Map<ARType, AnalysisState> states) {
        Set<ARTypeEntry> entries = new HashSet<>();
        states.keySet().forEach(type -> entries.add(type.getEntry()));
        return entries;
    }
}
