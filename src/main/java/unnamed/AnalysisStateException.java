package unnamed;

/**
 * The analysis cannot go on from the state it is in, e.g. no dependency is left to analyse.
 */
public class AnalysisStateException extends RuntimeException {
    public AnalysisStateException(String message) {
        super(message);
    }
}
