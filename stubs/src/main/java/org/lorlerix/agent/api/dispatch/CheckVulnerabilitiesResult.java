// Stand-in for the vendor's agent API library (not available): vulnerabilities the service knows, by library sha1.
package org.lorlerix.agent.api.dispatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

public class CheckVulnerabilitiesResult {

    private Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = new HashMap<>();

    /** Only sha1s with known vulnerabilities are present; never null. */
    public Map<String, Collection<VulnerabilityInfo>> getSha1ToVulnerabilitiesMap() {
        if (sha1ToVulnerabilitiesMap == null) {
            sha1ToVulnerabilitiesMap = new HashMap<>();
        }
        return sha1ToVulnerabilitiesMap;
    }

    public void setSha1ToVulnerabilitiesMap(Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap) {
        this.sha1ToVulnerabilitiesMap = sha1ToVulnerabilitiesMap;
    }
}
