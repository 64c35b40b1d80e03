package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the settings of scanning serverless functions of the merged configuration.
 */
public class ServerlessConfiguration {

    public ServerlessConfiguration(Map<String, Object> config) {
    }
}
