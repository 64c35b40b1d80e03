package unnamed;

/**
 * Receives the events of one process run; every event does nothing unless a subclass overrides it.
 */
public abstract class ProcessListener {

    /**
     * Before the process is started.
     */
    public void dispatch(ProcessExecutor event) {
    }

    /**
     * The name CommandRunner calls for the before-start event; it is the same event as dispatch.
     */
    public void beforeStart(ProcessExecutor event) {
        dispatch(event);
    }

    /**
     * After the process has been started and its streams wired.
     */
    public void dispatchWithContext(Process process, ProcessExecutor event) {
    }

    /**
     * After the process has finished and its result is known.
     */
    public void dispatchWithResult(Process process, ProcessResult result) {
    }

    /**
     * After the process has stopped, whether it finished or not.
     */
    public void dispatchProcess(Process process) {
    }
}
