package unnamed;

/**
 * Shared singleton instances of each LogAction implementation; only NOOP and DEBUG are reachable
 * from outside.
 */
public final class LogActions {
    public static final LogAction NOOP = new NoOpLogAction();

    private static final LogAction TRACE = new TraceLogAction();
    public static final LogAction DEBUG = new DebugLogAction();
    private static final LogAction INFO = new InfoLogAction();
}
