package unnamed;

/**
 * Unchecked exception that keeps a ProcessResult in a private field alongside the message.
 */
public class CommandResultRuntimeException extends RuntimeException {
    private final ProcessResult result;

    public CommandResultRuntimeException(String preferredMessage, ProcessResult result) {
        super(preferredMessage);
        this.result = result;
    }
}
