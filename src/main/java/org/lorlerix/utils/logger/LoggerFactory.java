package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * Gives the agent's loggers. contextId, when set from the logContext setting, is put into each
 * logger's name so that the lines of one run can be told apart.
 */
public final class LoggerFactory {

    public static String contextId;

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        String name = contextId == null ? clazz.getName() : clazz.getName() + "[" + contextId + "]";
        return org.slf4j.LoggerFactory.getLogger(name);
    }
}
