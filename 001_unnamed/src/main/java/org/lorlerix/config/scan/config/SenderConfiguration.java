package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the settings of sending to the service of the merged configuration.
 */
public class SenderConfiguration {

    public SenderConfiguration(Map<String, Object> config) {
    }
}
