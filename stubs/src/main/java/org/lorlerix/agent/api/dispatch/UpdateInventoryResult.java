// Stand-in for the vendor's agent API library (not available): the service's answer to an inventory update.
package org.lorlerix.agent.api.dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateInventoryResult {

    private String organization;
    private Map<String, Integer> projectNamesToIds = new LinkedHashMap<>();

    public UpdateInventoryResult() {
    }

    public UpdateInventoryResult(String organization, Map<String, Integer> projectNamesToIds) {
        this.organization = organization;
        this.projectNamesToIds = new LinkedHashMap<>(projectNamesToIds);
    }

    public String getOrganization() {
        return organization;
    }

    /** Name of each project of the request mapped to its id, in request order; never null. */
    public Map<String, Integer> getProjectNamesToIds() {
        if (projectNamesToIds == null) {
            projectNamesToIds = new LinkedHashMap<>();
        }
        return projectNamesToIds;
    }
}
