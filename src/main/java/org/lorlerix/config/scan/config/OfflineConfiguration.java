package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the offline settings of the merged configuration: whether the update request is written
 * to a file instead of being sent, and that file.
 */
public class OfflineConfiguration {
    private final boolean offline;
    private final String requestFile;

    public OfflineConfiguration(Map<String, Object> config) {
        offline = Boolean.TRUE.equals(config.get("offline"));
        requestFile = (String) config.get("offline.requestFile");
    }

    public boolean isOffline() {
        return offline;
    }

    public String getRequestFile() {
        return requestFile;
    }
}
