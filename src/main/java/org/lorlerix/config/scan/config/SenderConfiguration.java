package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the settings of sending to the service of the merged configuration: the service URL.
 */
public class SenderConfiguration {
    private final String serviceUrl;

    public SenderConfiguration(Map<String, Object> config) {
        serviceUrl = (String) config.get("wss.url");
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
