package unnamed;

/**
 * Adds nothing of its own and passes the message and result to the parent.
 */
public final class CommandResultException extends CommandResultRuntimeException {
    public CommandResultException(String preferredMessage, ProcessResult result) {
        super(preferredMessage, result);
    }
}
