package unnamed;

/**
 * Stops a process by destroying it.
 */
public final class ProcessTerminator implements ProcessTerminatorContract {
    public static final ProcessTerminator INSTANCE = new ProcessTerminator();

    @Override
    public void stop(Process process) {
        process.destroy();
    }
}
