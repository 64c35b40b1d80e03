/*
 * Checked exception with a message and, optionally, its underlying cause.
 */
package unnamed;

public class DependencyException extends Exception {

    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public DependencyException(String message) {
        super(message);
    }
}
