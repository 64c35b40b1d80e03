package unnamed;

/**
 * an exception representing a file that is not allowed to be parsed
 */
public final class UnsupportedFileException extends Exception {
  /**
   * Thrown when a path matches no allowed prefix.
   */
  public UnsupportedFileException(String message) {
    super(message);
  }
}
