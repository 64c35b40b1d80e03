/*
 * Copies the request keys, the product and the project name out of a setting map at construction
 * and exposes them read-only. An absent key yields null, and a non-String value makes the cast
 * throw ClassCastException when the object is built.
 */
package org.lorlerix.config.scan.config;

import java.util.Map;

/**
 * Wraps the settings of the update request of the merged configuration: the keys, the product and
 * the project.
 */
public class RequestConfiguration {
    private final String apiKey;
    private final String userKey;
    private final String productName;
    private final String productToken;
    private final String projectName;

    public RequestConfiguration(Map<String, Object> config) {
        apiKey = (String) config.get("apiKey");
        userKey = (String) config.get("userKey");
        productName = (String) config.get("productName");
        productToken = (String) config.get("productToken");
        projectName = (String) config.get("projectName");
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductToken() {
        return productToken;
    }

    public String getProjectName() {
        return projectName;
    }
}
