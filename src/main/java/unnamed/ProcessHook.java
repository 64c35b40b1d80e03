package unnamed;

/**
 * Called before the streams of a finished process are closed.
 */
public interface ProcessHook {
    void beforeClose();
}
