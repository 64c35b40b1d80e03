/*
 * A single @BeforeAll runs the agent as a child Java process against a copied Bazel workspace and
 * a local VendorServer. It then fetches what the server stored and flattens each project's
 * dependency tree into sorted strings in 'uploaded'. Each test only inspects 'output' and
 * 'uploaded', so all of them share one run, and @AfterAll stops a Bazel server only if a pid file
 * is left. The fixtures placed under out/external must exist before the child starts, because the
 * expected SHA-1s and paths come from them.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.lorlerix.agent.Main;
import org.lorlerix.stubs.server.VendorServer;

/**
 * One whole run of the start, in a child process, over the workspace of
 * src/test/resources/bazel/workspace with the real bazel: its repository rules are local
 * (rules.bzl), so bazel answers offline, and its output base lies in the temp folder (.bazelrc).
 * Two files stand for fetched repositories under the output base's external folder: a
 * commons-io jar and a Go source of github.com/pkg/errors that imports golang.org/x/text.
 */
class BazelResolutionTest {

    @TempDir
    static Path dir;

    private static String output;
    private static Set<String> uploaded;

    @BeforeAll
    static void resolveTheWorkspace() throws Exception {
        Path workspace = dir.resolve("workspace");
        FileUtils.copyDirectory(Paths.get(BazelResolutionTest.class.getResource("/bazel/workspace").toURI()).toFile(), workspace.toFile());
        // The output base set here is dir/out, which is why the fixtures below are written under
        // out/external and why the pid-file checks look in out/server.
        Files.writeString(workspace.resolve(".bazelrc"), "startup --output_base=" + dir.resolve("out") + " --max_idle_secs=60\n");
        write(dir.resolve("out/external/commons_io_commons_io/commons-io-2.6.jar"), "commons-io jar");
        write(dir.resolve("out/external/com_github_pkg_errors/errors.go"), "package errors\n\nimport _ \"golang.org/x/text/unicode/norm\"\n");
        // Port 0 lets the server take any free port; the real port is read back from its address
        // on the next line.
        HttpServer server = VendorServer.start(0, Files.writeString(dir.resolve("vulnerabilities.json"), "{}"));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The child uses the same java binary and class path as the test JVM, so it runs the
            // Main under test.
            List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-noConfig", "true", "-apiKey", "key",
                    "-product", "shop", "-project", "bazel", "-d", workspace.toString(), "-wss.url", url + VendorServer.PATH));
            // Merging stderr into stdout and reading all of it before waitFor keeps the child from
            // stalling on a full pipe and puts every message in 'output'.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Passing 'output' as the message shows the child's log when the exit code is not 0.
            assertEquals(0, process.waitFor(), output);
            String stored;
            try (InputStream in = new URL(url + VendorServer.PROJECTS_PATH).openStream()) {
                stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            uploaded = new TreeSet<>();
            // The server returns a JSON array of stored entries, and each entry's
            // project.dependencies tree is added to the same set.
            for (JsonElement project : new Gson().fromJson(stored, JsonArray.class)) {
                describe(project.getAsJsonObject().getAsJsonObject("project").getAsJsonArray("dependencies"), "", uploaded);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Should the run have left its bazel server running, it is shut down here.
     */
    @AfterAll
    static void shutDownALeftServer() throws Exception {
        // The run is expected to shut Bazel down itself, so this cleanup starts 'bazel shutdown'
        // only when the pid file is still present.
        if (Files.exists(dir.resolve("out/server/server.pid.txt"))) {
            new ProcessBuilder("bazel", "shutdown").directory(dir.resolve("workspace").toFile()).start().waitFor();
        }
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * "groupId artifactId version sha1 path" of each dependency (the path relative to the output
     * base's external folder), children after their parent with " > " before them.
     */
    private static void describe(JsonArray dependencies, String prefix, Set<String> into) {
        for (JsonElement element : dependencies) {
            JsonObject dependency = element.getAsJsonObject();
            String text = prefix + dependency.get("groupId").getAsString() + " " + dependency.get("artifactId").getAsString()
                    + " " + dependency.get("version").getAsString();
            // dependency.get returns a JsonElement whose string form keeps the quotes of a JSON
            // string, so a SHA-1 appears quoted and a missing field appears as the word null. For
            // the path, the external-folder prefix and then the quotes are removed, so an absent
            // systemPath also becomes null.
            into.add(text + " " + dependency.get("sha1") + " "
                    + String.valueOf(dependency.get("systemPath")).replace(dir.resolve("out/external") + "/", "").replace("\"", ""));
            describe(dependency.getAsJsonArray("children"), text + " > ", into);
        }
    }

    @Test
    void mavenJarRulesAreResolvedAndTheOneWithAJarCarriesItsSha1AndPath() {
        assertTrue(uploaded.contains("commons-io commons-io 2.6 \"f3125f81e3e0c2c68d8f27b965bfa5c7fb4b80af\" "
                + "commons_io_commons_io/commons-io-2.6.jar"), uploaded::toString);
        // This is a rule without a jar file under out/external, so both its SHA-1 and its path
        // print as null.
        assertTrue(uploaded.contains("com.google.guava guava 28.0-jre null null"), uploaded::toString);
        // The pid file is gone by the time tests run, because the agent shut its Bazel server
        // down.
        assertFalse(Files.exists(dir.resolve("out/server/server.pid.txt")), "the bazel server was shut down");
    }

    @Test
    void pinnedCoursierArtifactsFormATreeAndGoRepositoriesFollowTheirImports() {
        String junit = "junit junit 4.12 \"d610bfde3beebbb5ff7fc6f2f81e21f6e4234440\" maven/v1/https/repo1.maven.org/maven2/junit/junit/4.12/junit-4.12.jar";
        assertTrue(uploaded.contains(junit), uploaded::toString);
        assertTrue(uploaded.contains("junit junit 4.12 > org.hamcrest hamcrest-core 1.3 \"e2fef27a4f831c47f7d6d79f879a4d4bf74bd7d3\" "
                + "maven/v1/https/repo1.maven.org/maven2/org/hamcrest/hamcrest-core/1.3/hamcrest-core-1.3.jar"), uploaded::toString);
        // The Go entries expect a null path, and the group id is the path segment after the host:
        // pkg for github.com/pkg/errors and x for golang.org/x/text.
        assertTrue(uploaded.contains("pkg github.com/pkg/errors v0.8.1 \"8cc2e74cdcb50da1403a828acabeb0ca80bf6159\" null"), uploaded::toString);
        assertTrue(uploaded.contains("pkg github.com/pkg/errors v0.8.1 > x golang.org/x/text v0.3.0 "
                + "\"56740a8f17076d30e226369c3f22e03753de4c3a\" null"), uploaded::toString);
    }

    @Test
    void aRuleWithoutItsArtifactIsReportedAndTheOtherRulesResolve() {
        assertTrue(output.contains("Failed to resolve the maven_jar rule no_artifact of "), output);
        // Six entries are expected: commons-io, guava, junit, hamcrest-core under junit,
        // pkg/errors, and x/text under it. So the failing no_artifact rule adds nothing while the
        // rest still resolve.
        assertEquals(6, uploaded.size(), uploaded::toString);
    }
}
