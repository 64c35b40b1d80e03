/*
 * Runs the agent end to end over a NuGet fixture folder, against a local vendor server whose
 * vulnerability data is keyed by content SHA-1. The tests cover the online upload, the offline
 * request file, a failing offline write and a failing send. They also cover the batched
 * vulnerability check and resolution of a folder holding one malformed project file. Each test
 * gets a fresh server and a user home inside the fixture, and both are put back afterwards.
 * expected() lists the four dependencies the fixture must yield, each as name, version and SHA-1.
 */
package org.lorlerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.stubs.server.VendorServer;
import org.lorlerix.utils.StatusCode;

class FirstRunTest {

    /**
     * One list is shared by every CountingService. The adds are synchronized because batches may
     * be checked from several threads.
     */
    private static final List<Integer> batchSizes = new ArrayList<>();

    @TempDir
    Path dir;

    private NugetFixture fixture;
    private HttpServer server;
    private String serviceUrl;
    private String userHome;

    /**
     * A client that records the size of each checked batch; the factory makes one per batch.
     */
    public static class CountingService extends LorlerixService {
        public CountingService(String serviceUrl) {
            super(serviceUrl);
        }

        @Override
        public CheckVulnerabilitiesResult checkVulnerabilities(String orgToken, String product, String productVersion,
                                                               Collection<AgentProjectInfo> projects, String userKey)
                throws org.lorlerix.agent.client.WssServiceException {
            synchronized (batchSizes) {
                // Only the first project's dependency count is recorded, so each call is taken to
                // carry one project.
                batchSizes.add(projects.iterator().next().getDependencies().size());
            }
            return super.checkVulnerabilities(orgToken, product, productVersion, projects, userKey);
        }
    }

    @BeforeEach
    void start() throws Exception {
        // user.home is pointed into the fixture so the run reads the fixture's home rather than
        // the real one. The old value is saved here and restored in stop().
        fixture = new NugetFixture(dir);
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", fixture.home.toString());
        Path data = dir.resolve("vulnerabilities.json");
        // Keys are SHA-1s of content strings. Newtonsoft gets CVE-1 with a line range, dep-7 gets
        // CVE-2 with two elements, and dep-95 gets CVE-3.
        Files.writeString(data, "{\"" + sha1("newtonsoft") + "\": [{\"name\": \"CVE-1\", \"elements\": [\"JsonConvert.Deserialize\"],"
                + "\"vulnerableEntities\": [{\"element\": \"JsonConvert.Deserialize\", \"startLine\": 10, \"endLine\": 20}]}],"
                + "\"" + sha1("dep-7") + "\": [{\"name\": \"CVE-2\", \"elements\": [\"a.B.c\", \"a.B.d\"]}],"
                + "\"" + sha1("dep-95") + "\": [{\"name\": \"CVE-3\", \"elements\": [\"x.Y.z\"]}]}");
        // Port 0 lets the system choose a free port, which is then read back from the server
        // address to build the URL.
        server = VendorServer.start(0, data);
        serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + VendorServer.PATH;
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.setProperty("user.home", userHome);
    }

    private static String sha1(String text) throws Exception {
        // Hashes a temp file holding the text, so the value equals the hash of any file with that
        // same content.
        return new org.lorlerix.agent.hash.HashCalculator().calculateSHA1(writeTemp(text).toFile());
    }

    private static Path writeTemp(String text) throws Exception {
        Path file = Files.createTempFile("content", ".bin");
        Files.writeString(file, text);
        file.toFile().deleteOnExit();
        return file;
    }

    private String[] args(String... extra) {
        // Shared arguments: API key, product and project names, the fixture's projects folder and
        // the local server URL. Extra arguments are appended after these.
        List<String> args = new ArrayList<>(List.of("-noConfig", "true", "-apiKey", "key", "-product", "shop",
                "-project", "demo", "-d", fixture.projects.toString(), "-wss.url", serviceUrl));
        args.addAll(List.of(extra));
        return args.toArray(new String[0]);
    }

    private static Set<String> describe(Collection<DependencyInfo> dependencies) {
        // A sorted set of "name version sha1" strings, so comparisons ignore order and duplicates.
        return dependencies.stream().map(d -> d.getArtifactId() + " " + d.getVersion() + " " + d.getSha1())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private Set<String> expected() throws Exception {
        return new TreeSet<>(List.of("Newtonsoft.Json 13.0.1 " + sha1("newtonsoft"), "Serilog 2.10.0 " + sha1("serilog"),
                "log4net 2.0.12 " + sha1("log4net dll"), "Dapper 2.0.90 " + sha1("dapper")));
    }

    @Test
    void uploadsOneInventoryWithNamesVersionsAndSha1s() throws Exception {
        // After a successful run, the server's /projects endpoint returns what it stored. Exactly
        // one project must be there, carrying the product and name given in the arguments.
        assertEquals(StatusCode.SUCCESS, Main.run(args()));

        String stored;
        try (InputStream in = new URL(serviceUrl + "/projects").openStream()) {
            stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonArray projects = new Gson().fromJson(stored, JsonArray.class);
        assertEquals(1, projects.size());
        JsonObject project = projects.get(0).getAsJsonObject();
        assertEquals("shop", project.get("product").getAsString());
        assertEquals("demo", project.get("name").getAsString());
        Set<String> uploaded = new TreeSet<>();
        for (JsonElement dependency : project.getAsJsonObject("project").getAsJsonArray("dependencies")) {
            DependencyInfo info = new Gson().fromJson(dependency, DependencyInfo.class);
            uploaded.add(info.getArtifactId() + " " + info.getVersion() + " " + info.getSha1());
        }
        assertEquals(expected(), uploaded);
    }

    @Test
    void offlineWritesTheRequestWithTheSameDependencies() throws Exception {
        Path requestFile = dir.resolve("request.json");
        // In offline mode the request goes to the given file instead of the server. The file must
        // carry the API key as org token and the same four dependencies.
        assertEquals(StatusCode.SUCCESS, Main.run(args("-offline", "true", "-offline.requestFile", requestFile.toString())));

        UpdateInventoryRequest request = new Gson().fromJson(Files.readString(requestFile), UpdateInventoryRequest.class);
        assertEquals("key", request.getOrgToken());
        assertEquals(expected(), describe(request.getProjects().get(0).getDependencies()));
    }

    @Test
    void anOfflineFileThatCannotBeWrittenIsNamedWithTheReason() {
        // The folder does not exist, so the write fails. Stderr is captured to check that the
        // message names the file and the reason. It is restored in finally so a failing assert
        // cannot leave it redirected.
        Path requestFile = dir.resolve("missing/request.json");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            assertEquals(StatusCode.ERROR, Main.run(args("-offline", "true", "-offline.requestFile", requestFile.toString())));
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Error: Could not write the offline request file " + requestFile
                + ": its folder does not exist"), captured.toString());
    }

    @Test
    void aSendFailureEndsWithAnError() {
        // The server is stopped before the run, so the upload cannot connect, and run must report
        // ERROR.
        server.stop(0);
        assertEquals(StatusCode.ERROR, Main.run(args()));
    }

    @Test
    void checkMapsExactlyTheNamedSha1sInBatchesOfFifty() throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();
        // Makes 120 dependencies, dep-0 to dep-119, each with the SHA-1 of its name. Only dep-7
        // and dep-95 have data on the server.
        for (int i = 0; i < 120; i++) {
            DependencyInfo dependency = new DependencyInfo("g", "dep-" + i, "1.0");
            dependency.setSha1(sha1("dep-" + i));
            dependency.setDependencyType(DependencyType.MAVEN);
            dependencies.add(dependency);
        }
        AgentProjectInfo project = new AgentProjectInfo();
        project.setCoordinates(new Coordinates("", "demo", "1.0"));
        // Cleared because the list is static and keeps its values across tests.
        batchSizes.clear();

        AnalysisVulnerabilityElements result = new FSAgentServer(project, new CountingService(serviceUrl), "key", null)
                .send(dependencies, false);

        // Only the two SHA-1s with data come back; the other 118 have no entry.
        assertEquals(Set.of(sha1("dep-7"), sha1("dep-95")), result.getSha1ToElements().keySet());
        AnalysisLibVulnerableElement element = result.getSha1ToElements().get(sha1("dep-7")).iterator().next();
        assertEquals("dep-7", element.getArtifactId());
        assertEquals("CVE-2", element.getVulnerability());
        assertEquals(List.of("a.B.c", "a.B.d"), element.getElements().stream().map(e -> e.getElement()).collect(Collectors.toList()));
        // Batches may finish in any order, so the sizes are sorted. 120 dependencies make batches
        // of 50, 50 and 20, which sort to 20, 50, 50.
        batchSizes.sort(null);
        assertEquals(List.of(20, 50, 50), batchSizes);

        // No dependencies: no batch is sent and the result is empty.
        assertEquals(Map.of(), new FSAgentServer(project, new CountingService(serviceUrl), "key", null)
                .send(List.of(), false).getSha1ToElements());
        assertEquals(List.of(20, 50, 50), batchSizes);
    }

    @Test
    void aMalformedProjectFileIsLeftOutAndTheOthersResolve() {
        // NuGet resolution is turned on. The malformed project file yields no project, while App
        // and Legacy still resolve.
        List<ResolutionResult> results = new DependencyResolutionService(Map.of("nuget.resolveDependencies", true))
                .resolveDependencies(List.of(fixture.projects.toString()));
        Set<String> projects = results.stream().flatMap(r -> r.getResolvedProjects().keySet().stream())
                .map(p -> p.getCoordinates().getArtifactId()).collect(Collectors.toSet());
        assertEquals(Set.of("App", "Legacy"), projects);
    }
}
