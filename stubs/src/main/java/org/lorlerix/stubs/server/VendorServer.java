// Stand-in for the vendor's service host (not available): a small local HTTP server answering LorlerixService.
package org.lorlerix.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.RequestType;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * Serves on 127.0.0.1:
 * <ul>
 * <li>POST /agent: the requests of LorlerixService. CHECK_VULNERABILITIES answers, for every
 * dependency sha1 of the sent projects (children included) found in the data file, the
 * vulnerabilities listed there. UPDATE stores the sent projects in memory under product and
 * project name (the artifact id of the coordinates, "" when missing) and answers the organization
 * and each project's id; a product and name keep their id for the life of the server.</li>
 * <li>GET /agent/projects: the stored projects as a JSON array.</li>
 * </ul>
 * A body that is not a JSON object, has badly typed members or an unknown request type gets HTTP
 * 400 with a plain-text error.
 * <p>
 * The data file is a JSON object mapping a sha1 to a list of vulnerabilities:
 * {"&lt;sha1&gt;": [{"name": "CVE-2020-1234", "elements": ["com.acme.Foo.bar"],
 * "vulnerableEntities": [{"element": "com.acme.Foo.bar", "startLine": 10, "endLine": 20}]}]}
 */
public final class VendorServer {

    public static final String PATH = "/agent";
    public static final String PROJECTS_PATH = "/agent/projects";
    public static final String ORGANIZATION = "stand-in organization";

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Type DATA_TYPE = new TypeToken<Map<String, Collection<VulnerabilityInfo>>>() { }.getType();
    private static final Type PROJECTS_TYPE = new TypeToken<List<AgentProjectInfo>>() { }.getType();

    private final Gson gson = new Gson();
    private final Map<String, Collection<VulnerabilityInfo>> vulnerabilitiesBySha1;
    private final Map<List<String>, StoredProject> storedProjects = new LinkedHashMap<>();
    private int lastProjectId;

    private VendorServer(Map<String, Collection<VulnerabilityInfo>> vulnerabilitiesBySha1) {
        this.vulnerabilitiesBySha1 = vulnerabilitiesBySha1;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: VendorServer <port> <vulnerabilities data file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in vendor server listening on http://127.0.0.1:"
                + server.getAddress().getPort() + PATH);
    }

    /**
     * Reads the data file and starts serving. Port 0 takes a free port; the bound one is
     * {@code server.getAddress().getPort()}. Stop it with {@code server.stop(0)}.
     */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        VendorServer vendor = new VendorServer(readData(dataFile));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, vendor::handleRequest);
        server.createContext(PROJECTS_PATH, vendor::handleProjects);
        server.start();
        return server;
    }

    private static Map<String, Collection<VulnerabilityInfo>> readData(Path dataFile) throws IOException {
        Map<String, Collection<VulnerabilityInfo>> data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, DATA_TYPE);
        } catch (JsonParseException e) {
            throw new IOException("Malformed vulnerabilities data file " + dataFile + ": " + e.getMessage(), e);
        }
        Map<String, Collection<VulnerabilityInfo>> result = new HashMap<>();
        if (data != null) {
            data.forEach((sha1, vulnerabilities) -> {
                if (vulnerabilities != null) {
                    result.put(sha1, vulnerabilities);
                }
            });
        }
        return result;
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!PATH.equals(path)) {
                reply(exchange, 404, TEXT, "No such endpoint: " + path);
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, TEXT, "Use POST on " + PATH);
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, 200, JSON, answer(body));
            }
        } catch (BadRequestException e) {
            reply(exchange, 400, TEXT, e.getMessage());
        } catch (RuntimeException e) {
            reply(exchange, 500, TEXT, "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void handleProjects(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!PROJECTS_PATH.equals(path)) {
                reply(exchange, 404, TEXT, "No such endpoint: " + path);
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, TEXT, "Use GET on " + PROJECTS_PATH);
            } else {
                reply(exchange, 200, JSON, projectsJson());
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String projectsJson() {
        return gson.toJson(storedProjects.values());
    }

    private synchronized String answer(String body) throws BadRequestException {
        JsonObject request = parseObject(body);
        String requestType = stringMember(request, "requestType");
        List<AgentProjectInfo> projects = projects(request);
        if (RequestType.CHECK_VULNERABILITIES.name().equals(requestType)) {
            return gson.toJson(checkVulnerabilities(projects));
        }
        if (RequestType.UPDATE.name().equals(requestType)) {
            return gson.toJson(update(stringMember(request, "product"), stringMember(request, "productVersion"),
                    projects));
        }
        throw new BadRequestException("Unknown request type: " + requestType);
    }

    private CheckVulnerabilitiesResult checkVulnerabilities(List<AgentProjectInfo> projects) {
        Map<String, Collection<VulnerabilityInfo>> found = new LinkedHashMap<>();
        for (AgentProjectInfo project : projects) {
            collectVulnerabilities(project.getDependencies(), found);
        }
        CheckVulnerabilitiesResult result = new CheckVulnerabilitiesResult();
        result.setSha1ToVulnerabilitiesMap(found);
        return result;
    }

    private void collectVulnerabilities(Collection<DependencyInfo> dependencies,
                                        Map<String, Collection<VulnerabilityInfo>> found) {
        for (DependencyInfo dependency : dependencies) {
            if (dependency == null) {
                continue;
            }
            String sha1 = dependency.getSha1();
            if (sha1 != null && vulnerabilitiesBySha1.containsKey(sha1)) {
                found.put(sha1, vulnerabilitiesBySha1.get(sha1));
            }
            collectVulnerabilities(dependency.getChildren(), found);
        }
    }

    private UpdateInventoryResult update(String product, String productVersion, List<AgentProjectInfo> projects) {
        Map<String, Integer> projectNamesToIds = new LinkedHashMap<>();
        for (AgentProjectInfo project : projects) {
            String name = project.getCoordinates() == null || project.getCoordinates().getArtifactId() == null
                    ? "" : project.getCoordinates().getArtifactId();
            List<String> key = Arrays.asList(product, name);
            StoredProject previous = storedProjects.get(key);
            int id = previous == null ? ++lastProjectId : previous.id;
            storedProjects.put(key, new StoredProject(id, product, productVersion, name, project));
            projectNamesToIds.put(name, id);
        }
        return new UpdateInventoryResult(ORGANIZATION, projectNamesToIds);
    }

    private static JsonObject parseObject(String body) throws BadRequestException {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            throw new BadRequestException("Malformed JSON: " + e.getMessage());
        }
        if (!parsed.isJsonObject()) {
            throw new BadRequestException("The request body must be a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    private static String stringMember(JsonObject object, String name) throws BadRequestException {
        JsonElement member = object.get(name);
        if (member == null || member.isJsonNull()) {
            return null;
        }
        if (!member.isJsonPrimitive()) {
            throw new BadRequestException("\"" + name + "\" must be a string");
        }
        return member.getAsString();
    }

    private List<AgentProjectInfo> projects(JsonObject request) throws BadRequestException {
        List<AgentProjectInfo> projects;
        try {
            projects = gson.fromJson(request.get("projects"), PROJECTS_TYPE);
        } catch (JsonParseException e) {
            throw new BadRequestException("Malformed \"projects\": " + e.getMessage());
        }
        List<AgentProjectInfo> result = new ArrayList<>();
        if (projects != null) {
            for (AgentProjectInfo project : projects) {
                if (project != null) {
                    result.add(project);
                }
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One project as last uploaded, as listed by GET /agent/projects. */
    private static final class StoredProject {

        private final int id;
        private final String product;
        private final String productVersion;
        private final String name;
        private final AgentProjectInfo project;

        StoredProject(int id, String product, String productVersion, String name, AgentProjectInfo project) {
            this.id = id;
            this.product = product;
            this.productVersion = productVersion;
            this.name = name;
            this.project = project;
        }
    }

    private static final class BadRequestException extends Exception {

        private static final long serialVersionUID = 1L;

        BadRequestException(String message) {
            super(message);
        }
    }
}
