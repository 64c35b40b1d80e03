package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the offline settings of the merged configuration.
 */
public class OfflineConfiguration {

    public OfflineConfiguration(Map<String, Object> config) {
    }
}
