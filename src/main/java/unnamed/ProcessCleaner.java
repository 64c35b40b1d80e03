/*
 * Releases a Process's resources; StreamCloser does this by closing its three streams.
 */
package unnamed;

public interface ProcessCleaner {
    void cleanUp(Process process);
}
