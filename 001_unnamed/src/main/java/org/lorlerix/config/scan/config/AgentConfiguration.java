package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the agent's scan settings of the merged configuration.
 */
public class AgentConfiguration {

    public AgentConfiguration(Map<String, Object> config) {
    }
}
