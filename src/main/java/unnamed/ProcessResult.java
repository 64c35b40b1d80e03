package unnamed;

/**
 * Exit code and captured stdout of a finished process; the output is null when it was not read.
 */
public final class ProcessResult {
    public final int exitValue;
    private final ByteArrayDecoder output;

    public ProcessResult(int exitValue, ByteArrayDecoder output) {
        this.exitValue = exitValue;
        this.output = output;
    }

    public ByteArrayDecoder getOutput() {
        return output;
    }
}
