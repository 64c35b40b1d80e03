package unnamed;

import org.slf4j.Logger;

/**
 * Strategy that logs a message template with arguments at a level fixed by the implementation.
 */
public interface LogAction {
    void log(Logger log, String message, Object... arguments);
}
