package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the settings of scanning remote Docker registries of the merged configuration.
 */
public class RemoteDockerConfiguration {

    public RemoteDockerConfiguration(Map<String, Object> config) {
    }
}
