package unnamed;

/**
 * A file could not be parsed because its source has a syntax error; the message is the file's path.
 */
public final class NestedAnalysisException extends RuntimeException {
    public NestedAnalysisException(AbstractArParser parser, String path, Exception cause) {
        super(path, cause.getCause() != null ? cause.getCause() : cause);
    }
}
