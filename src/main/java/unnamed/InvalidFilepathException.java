package unnamed;

/**
 * an exception representing an invalid filepath, thrown when the filepath is null or empty
 */
public final class InvalidFilepathException extends RuntimeException {
    /**
     * Thrown when a path is null or empty.
     */
    public InvalidFilepathException(String message) {
        super(message);
    }
}
