package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the agent's endpoint settings of the merged configuration.
 */
public class EndPointConfiguration {

    public EndPointConfiguration(Map<String, Object> config) {
    }
}
