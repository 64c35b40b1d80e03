/*
 * Tries each PairHandler in list order and stops at the first that returns without throwing,
 * logging every failure with the runner's class and message. If none succeeds, including when the
 * list is empty, it throws a RuntimeException.
 */
package unnamed;

import java.util.List;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class FallbackJdepsRunner implements PairHandler {
    private List<PairHandler> runners;
    private LoggerQueueSingleton logger;
    private boolean enabled;

    public FallbackJdepsRunner(final List<PairHandler> runners, final LoggerQueueSingleton logger, final boolean enabled) {
        this.runners = runners;
        this.logger = logger;
        this.enabled = enabled;
    }

    @Override
    public final void handle(final String classpath, final String body) {
        for (final PairHandler runner : runners) {
            try {
                // Both arguments are passed on in the order they arrived.
                runner.handle(classpath, body);
                return;
            } catch (Exception ex) {
                logger.log(String.format(":Failed executing JDeps with  runner: %s. Exception: %s", runner.getClass(), ex.getMessage()));
            }
        }
        throw new RuntimeException("Couldn't create dot files");
    }
}
