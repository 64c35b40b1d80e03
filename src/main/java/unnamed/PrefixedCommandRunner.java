package unnamed;

/**
 * Copies the public commandPrefix into the prefix at every run call, then executes "program
 * arguments" after it.
 */
public final class PrefixedCommandRunner extends CommandRunner {
    public String commandPrefix = null;

    public final String run(String program, String arguments) {
        prefix = commandPrefix;
        return execute(String.format("%s %s", program, arguments));
    }
}
