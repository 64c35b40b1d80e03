package unnamed;

import org.slf4j.Logger;

final class InfoLogAction implements LogAction {
    @Override
    public final void log(final Logger log, final String message, final Object... arguments) {
        // SLF4J fills the {} placeholders in message from arguments.
        log.info(message, arguments);
    }
}
