package org.lorlerix.utils;

/**
 * Holds the failErrorLevel setting, which tells what kind of error fails the run (for example
 * ALL).
 */
public final class FailErrorLevelHandler {

    private static final FailErrorLevelHandler INSTANCE = new FailErrorLevelHandler();

    private static String failErrorLevel;

    private FailErrorLevelHandler() {
    }

    public static FailErrorLevelHandler getInstance() {
        return INSTANCE;
    }

    public static void setFailErrorLevel(String failErrorLevel) {
        FailErrorLevelHandler.failErrorLevel = failErrorLevel;
    }
}
