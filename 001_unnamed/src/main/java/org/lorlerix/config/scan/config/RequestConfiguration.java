package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the settings of the update request (keys, product and project) of the merged configuration.
 */
public class RequestConfiguration {

    public RequestConfiguration(Map<String, Object> config) {
    }
}
