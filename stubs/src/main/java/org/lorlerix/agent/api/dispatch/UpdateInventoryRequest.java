// Stand-in for the vendor's agent API library (not available): an inventory update, as sent or saved for later.
package org.lorlerix.agent.api.dispatch;

import java.util.ArrayList;
import java.util.List;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Written as JSON with Gson this has the same shape as the body LorlerixService posts for an
 * update, so a saved request can be read back with Gson or posted to the service as it is.
 */
public class UpdateInventoryRequest {

    private RequestType requestType = RequestType.UPDATE;
    private String orgToken;
    private String userKey;
    private String product;
    private String productVersion;
    private List<AgentProjectInfo> projects = new ArrayList<>();
    private long timeStamp;

    private UpdateInventoryRequest() {
    }

    public UpdateInventoryRequest(String orgToken, String userKey, String product, String productVersion,
                                  List<AgentProjectInfo> projects, long timeStamp) {
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.product = product;
        this.productVersion = productVersion;
        this.projects = projects == null ? new ArrayList<>() : new ArrayList<>(projects);
        this.timeStamp = timeStamp;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getProduct() {
        return product;
    }

    public String getProductVersion() {
        return productVersion;
    }

    /** Never null. */
    public List<AgentProjectInfo> getProjects() {
        if (projects == null) {
            projects = new ArrayList<>();
        }
        return projects;
    }

    /** Milliseconds since the epoch when the request was made. */
    public long getTimeStamp() {
        return timeStamp;
    }
}
