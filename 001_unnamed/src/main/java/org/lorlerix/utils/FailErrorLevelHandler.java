package org.lorlerix.utils;

import org.slf4j.Logger;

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
        runFailed = false;
    }

    private static boolean runFailed;

    /**
     * Reports an error of the given kind (for example "preStep"); with failErrorLevel=ALL it
     * fails the run.
     */
    public void handleFailErrorLevel(String message, Logger logger, String errorType) {
        if ("ALL".equals(failErrorLevel)) {
            logger.error("{} - {} error fails the run (failErrorLevel=ALL)", message, errorType);
            runFailed = true;
        } else {
            logger.warn(message);
        }
    }

    public boolean isRunFailed() {
        return runFailed;
    }
}
