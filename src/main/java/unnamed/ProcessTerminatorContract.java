package unnamed;

/**
 * Stops a process whose waiting was interrupted.
 */
public interface ProcessTerminatorContract {
    void stop(Process process);
}
