package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Waits for a started process, closes its streams and builds its result, telling the listener.
 */
public final class CommandResultHandle {
    private final Process process;
    private final CommandSpec spec;
    private final ProcessTerminatorContract terminator;
    private final ProcessCleaner closer;
    private final ByteArrayOutputStream out;
    private final ProcessListener listener;
    private final LogAction logAction;

    public CommandResultHandle(Process process, CommandSpec spec, ProcessTerminatorContract terminator, ProcessCleaner closer,
                               ByteArrayOutputStream out, ProcessListener listener, LogAction logAction) {
        this.process = process;
        this.spec = spec;
        this.terminator = terminator;
        this.closer = closer;
        this.out = out;
        this.listener = listener;
        this.logAction = logAction;
    }

    /**
     * Throws CommandResultException when the spec names valid exit codes and the exit code is not
     * among them.
     */
    public ProcessResult getResult() throws InterruptedException {
        try {
            int exitValue;
            try {
                exitValue = process.waitFor();
            } catch (InterruptedException e) {
                terminator.stop(process);
                throw e;
            }
            // The pumps are joined here, so the captured output is complete only after this.
            closer.cleanUp(process);
            ProcessResult result = new ProcessResult(exitValue, out == null ? null : new ByteArrayDecoder(out.toByteArray()));
            logAction.log(ProcessExecutor.LOG, "{} stopped with exit code {}", spec.command, exitValue);
            if (spec.validExitCodes != null && !spec.validExitCodes.contains(exitValue)) {
                throw new CommandResultException("Unexpected exit code " + exitValue + " of " + spec.command, result);
            }
            listener.dispatchWithResult(process, result);
            return result;
        } finally {
            listener.dispatchProcess(process);
        }
    }
}
