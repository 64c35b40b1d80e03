package unnamed;

/**
 * A file could not be parsed.
 */
public final class AnalysisException extends RuntimeException {
    public AnalysisException(AbstractArParser parser, String message, Exception cause) {
        super(message, cause.getCause() != null ? cause.getCause() : cause);
    }
}
