/*
 * Holds the command, directory and environment of a started process for CommandResultHandle. The
 * constructor stores the given references without copying, so CommandRunner passes fresh copies
 * itself.
 */
package unnamed;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommandSpec {
    public final List<String> command;
    public final File directory;
    public final Map<String, String> environment;
    public final Set<Integer> validExitCodes;

    public CommandSpec(final List<String> command, final File directory, final Map<String, String> environment, final Set<Integer> validExitCodes) {
        this.command = (command);
        this.directory = (directory);
        this.environment = (environment);
        this.validExitCodes = (validExitCodes);
    }
}
