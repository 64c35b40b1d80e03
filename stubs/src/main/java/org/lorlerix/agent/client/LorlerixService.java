// Stand-in for the vendor's agent client library (not available): JSON-over-HTTP client of the vendor service.
package org.lorlerix.agent.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.RequestType;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Every request is a POST of one JSON object to the service URL:
 * {"requestType": "UPDATE" or "CHECK_VULNERABILITIES", "orgToken", "userKey", "product",
 * "productVersion", "projects": [...], "timeStamp"}, absent keys meaning null. A 2xx answer
 * carries the result as JSON; any other status, or an I/O or JSON failure, becomes a
 * WssServiceException. Each call opens its own connection, so one instance may be shared
 * between threads.
 */
public class LorlerixService {

    private final String serviceUrl;
    private final Gson gson = new Gson();

    public LorlerixService(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public CheckVulnerabilitiesResult checkVulnerabilities(String orgToken, String product, String productVersion,
                                                         Collection<AgentProjectInfo> projects, String userKey)
            throws WssServiceException {
        JsonObject body = new JsonObject();
        body.addProperty("requestType", RequestType.CHECK_VULNERABILITIES.name());
        body.addProperty("orgToken", orgToken);
        body.addProperty("userKey", userKey);
        body.addProperty("product", product);
        body.addProperty("productVersion", productVersion);
        body.add("projects", gson.toJsonTree(projects));
        return post(body, CheckVulnerabilitiesResult.class);
    }

    public UpdateInventoryResult update(String orgToken, String product, String productVersion,
                                        List<AgentProjectInfo> projects) throws WssServiceException {
        UpdateInventoryRequest request = offlineUpdate(orgToken, product, productVersion, projects, null, null);
        return post(gson.toJsonTree(request).getAsJsonObject(), UpdateInventoryResult.class);
    }

    /**
     * Builds the update request without contacting the service, e.g. to write it to a file.
     *
     * @param userKey   may be null
     * @param timeStamp milliseconds since the epoch; null means now
     */
    public UpdateInventoryRequest offlineUpdate(String orgToken, String product, String productVersion,
                                                List<AgentProjectInfo> projects, String userKey, Long timeStamp) {
        long time = timeStamp == null ? System.currentTimeMillis() : timeStamp;
        return new UpdateInventoryRequest(orgToken, userKey, product, productVersion, projects, time);
    }

    private <T> T post(JsonObject body, Class<T> resultType) throws WssServiceException {
        if (serviceUrl == null) {
            throw new WssServiceException("No service URL (wss.url) is set");
        }
        byte[] payload = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(serviceUrl).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new WssServiceException("HTTP " + status + " from " + serviceUrl + ": "
                        + readText(connection.getErrorStream()));
            }
            T result = gson.fromJson(readText(connection.getInputStream()), resultType);
            if (result == null) {
                throw new WssServiceException("Empty answer from " + serviceUrl);
            }
            return result;
        } catch (IOException | IllegalArgumentException | JsonParseException e) {
            throw new WssServiceException("Request to " + serviceUrl + " failed: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }
}
