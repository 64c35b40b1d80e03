package unnamed;

import org.slf4j.Logger;

final class DebugLogAction implements LogAction {
    @Override
    public final void log(final Logger log, final String message, final Object... arguments) {
        // SLF4J fills the {} placeholders; DEBUG is the default level for ProcessExecutor.
        log.debug(message, arguments);
    }
}
