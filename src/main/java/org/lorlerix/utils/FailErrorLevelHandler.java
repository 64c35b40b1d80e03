package org.lorlerix.utils;

import org.slf4j.Logger;

/**
 * Holds the failErrorLevel setting, which tells what kind of error fails the run (for example
 * ALL).
 */
public final class FailErrorLevelHandler {

    private static final FailErrorLevelHandler INSTANCE = new FailErrorLevelHandler();

    private static String failErrorLevel;

    private boolean failed;

    private FailErrorLevelHandler() {
    }

    public static FailErrorLevelHandler getInstance() {
        return INSTANCE;
    }

    public static void setFailErrorLevel(String failErrorLevel) {
        FailErrorLevelHandler.failErrorLevel = failErrorLevel;
        INSTANCE.failed = false;
    }

    public void handleFailErrorLevel(String message, Logger logger, String category) {
        handleFailErrorLevel(message, logger, category, false);
    }

    /**
     * Reports an error of the given category (e.g. preStep); with failErrorLevel ALL the run then
     * ends with an error status.
     */
    public void handleFailErrorLevel(String message, Logger logger, String category, boolean impactAnalysis) {
        if ("ALL".equalsIgnoreCase(failErrorLevel)) {
            logger.error("{} ({} error, failErrorLevel=ALL)", message, category);
            failed = true;
        } else {
            logger.warn(message);
        }
    }

    /**
     * Whether an error was reported that the failErrorLevel setting makes fail the run.
     */
    public boolean isFailed() {
        return failed;
    }
}
