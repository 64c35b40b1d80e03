package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the settings of the dependency resolvers of the merged configuration.
 */
public class ResolverConfiguration {

    public ResolverConfiguration(Map<String, Object> config) {
    }
}
