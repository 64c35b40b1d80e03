/*
 * Forwards each ProcessListener callback to every listener it holds, in list order. The list is a
 * CopyOnWriteArrayList, so each loop walks a snapshot and is not disturbed by additions or
 * removals made meanwhile. copy and clone give a new composite with its own list of the same
 * listener objects, so removing a listener from one leaves the other intact.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CompositeProcessListener extends ProcessListener implements Cloneable {

    private List<ProcessListener> listeners = new CopyOnWriteArrayList<>();

    public CompositeProcessListener() {
    }

    private CompositeProcessListener(final List<ProcessListener> listeners) {
        this.listeners.addAll(listeners);
    }

    /**
     * Removes all listeners of a given class
     **/
    public final void removeListenersOf(final Class<? extends ProcessListener> listenerClass) {
        // The iterator walks a snapshot, so the list itself can drop each match.
        for (Iterator<ProcessListener> it = listeners.iterator(); it.hasNext(); ) {
            final ProcessListener listener = it.next();
            if (listenerClass.isInstance(listener)) {
                // Removal goes through the list because a CopyOnWriteArrayList iterator does not
                // support remove.
                listeners.remove(listener);
            }
        }
    }

    public final CompositeProcessListener copy() {
        return new CompositeProcessListener(listeners);
    }

    @Override
    public final void dispatch(final ProcessExecutor event) {
        // A listener that throws stops delivery to the listeners after it, and the same holds in
        // each dispatch method.
        for (ProcessListener processListener : listeners) {
            processListener.dispatch(event);
        }
    }

    @Override
    public final void dispatchWithContext(final Process process, final ProcessExecutor event) {
        for (ProcessListener processListener : listeners) {
            processListener.dispatchWithContext(process, event);
        }
    }


    @Override
    public final void dispatchWithResult(final Process process, final ProcessResult result) {
        for (ProcessListener processListener : listeners) {
            processListener.dispatchWithResult(process, result);
        }
    }

    @Override
    public final void dispatchProcess(final Process process) {
        for (ProcessListener processListener : listeners) {
            processListener.dispatchProcess(process);
        }
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
