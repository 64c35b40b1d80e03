package org.lorlerix.utils.cli;

/**
 * Settings of the external commands the agent runs.
 */
public final class CommandLineProcess {

    private static boolean includeErrorLines = true;

    private CommandLineProcess() {
    }

    /**
     * Whether the error output of a failed command is printed (the printCliErrors setting).
     */
    public static void setIncludeErrorLines(boolean includeErrorLines) {
        CommandLineProcess.includeErrorLines = includeErrorLines;
    }

    public static boolean isIncludeErrorLines() {
        return includeErrorLines;
    }
}
