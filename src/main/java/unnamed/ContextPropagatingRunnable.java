package unnamed;

import java.util.Map;

import org.slf4j.MDC;

/**
 * Runs a delegate with a given SLF4J MDC map installed on the executing thread, so log lines
 * written on a worker thread carry the caller's context.
 */
public final class ContextPropagatingRunnable implements Runnable {
    private final Runnable delegate;

    private final Map<String,String> contextMap;

    public ContextPropagatingRunnable(Runnable delegate, Map<String,String> contextMap) {
        this.delegate = delegate;
        this.contextMap = contextMap;
    }

    @Override
    public final void run() {
        //propagate the given context to the running thread so that log messages contain it
        MDC.setContextMap(contextMap);
        try {
            delegate.run();
        } finally {
            // Clearing in finally removes the context even when the delegate throws, so a pooled
            // thread does not carry it into its next task. Any map the thread held before is
            // cleared as well, not restored.
            MDC.clear();
        }
    }
}
