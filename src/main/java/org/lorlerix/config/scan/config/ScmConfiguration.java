package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the source-control settings (scm.*) of the merged configuration.
 */
public class ScmConfiguration {

    public ScmConfiguration(Map<String, Object> config) {
    }
}
