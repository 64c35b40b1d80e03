/*
 * Ignores the context and process callbacks; the other callbacks keep what ProcessListener
 * defines.
 */
package unnamed;

public class NoOpProcessListener extends ProcessListener {

    @Override
    public final void dispatchWithContext(final Process process, final ProcessExecutor event) {

    }

    @Override
    public final void dispatchProcess(final Process process) {

    }

}
