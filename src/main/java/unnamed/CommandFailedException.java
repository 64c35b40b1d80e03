package unnamed;

/**
 * Unchecked failure for a command that exited nonzero. It carries the exit code and the captured
 * stderr for callers to inspect, while the message names only the command and code, for example
 * "Command nm a.o exited with code 1".
 */
public final class CommandFailedException extends RuntimeException {
    private final String command;
    public final int exitCode;
    public final String output;

    public CommandFailedException(String command, int exitCode, String output) {
        this.command = command;
        this.exitCode = exitCode;
        this.output = output;
    }

    @Override
    public final String getMessage() {
        return String.format("Command %s exited with code %d", command, exitCode);
    }
}
