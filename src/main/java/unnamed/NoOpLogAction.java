package unnamed;

import org.slf4j.Logger;

/**
 * Discards every message; CommandRunner uses it to silence ProcessExecutor logging.
 */
final class NoOpLogAction implements LogAction {
    @Override
    public final void log(final Logger log, final String message, final Object... arguments) {
    }
}
