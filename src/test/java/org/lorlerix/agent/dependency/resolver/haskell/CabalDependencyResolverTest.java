/*
 * Runs the agent's main class as a child JVM on small generated Cabal projects and checks which
 * Haskell dependencies reach a local stub vendor server. A new stub server is started on a free
 * port before each test and stopped after it. Each test writes a project folder holding one .cabal
 * file and starts the agent with the stub's URL and extra flags. It then reads the uploaded
 * projects back from the stub's /projects address. The output field holds the child's merged
 * stdout and stderr, and each assertion uses it as its failure message. byName checks the type,
 * version form and sha1 of every uploaded record.
 */
package org.lorlerix.agent.dependency.resolver.haskell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.lorlerix.agent.Main;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.stubs.server.VendorServer;

/**
 * Whole runs from the start over Cabal projects that depend only on GHC's own packages. Each run
 * is a separate JVM, so that the sandbox runs can put the old-cabal stand-in first on the PATH;
 * cabal reads an empty configuration, which names no package server, and so plans offline.
 */
class CabalDependencyResolverTest {

    /**
     * JUnit gives each test a fresh temporary folder, which holds the stub's data file, the
     * projects, the empty cabal configuration and the child's home folder.
     */
    @TempDir
    Path dir;

    private HttpServer server;
    /**
     * The stub's base URL plus VendorServer.PATH; run passes it as -wss.url, and stored appends
     * /projects to it to read what was uploaded.
     */
    private String serviceUrl;
    /**
     * Set by each run call and used as the message of the assertions that follow it.
     */
    private String output;

    @BeforeEach
    void start() throws Exception {
        Path data = dir.resolve("vulnerabilities.json");
        // The stub's vulnerability data is an empty JSON object.
        Files.writeString(data, "{}");
        // Port 0 lets the system pick any free port; the port actually bound is read back on the
        // next line.
        server = VendorServer.start(0, data);
        serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + VendorServer.PATH;
    }

    @AfterEach
    void stop() {
        // A delay of zero stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Writes projects/<name>/<name>.cabal with one library whose build-depends line is the given
     * text, e.g. project("demo", "base, containers") yields "build-depends:    base, containers".
     */
    private Path project(String name, String dependencies) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("projects").resolve(name));
        Files.writeString(folder.resolve(name + ".cabal"), "cabal-version: 2.4\nname: " + name + "\nversion: 0.1.0.0\n\n"
                + "library\n    exposed-modules: Demo\n    build-depends:    " + dependencies + "\n"
                + "    default-language: Haskell2010\n");
        return folder;
    }

    /**
     * Starts the agent with this JVM's own java binary and class path, so the child can load Main
     * and the stub classes, then appends the extra flags and returns the child's exit code.
     */
    private int run(boolean sandbox, Path project, String... extra) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-noConfig", "true", "-apiKey", "key",
                "-product", "shop", "-project", "hs", "-d", project.toString(), "-wss.url", serviceUrl));
        command.addAll(List.of(extra));
        // Each run rewrites the empty cabal.config, and CABAL_CONFIG on the next lines points
        // cabal at it.
        Path config = Files.writeString(dir.resolve("cabal.config"), "");
        // Merging stderr into stdout lets one read drain both streams, so the child cannot block
        // on a full error pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("CABAL_CONFIG", config.toString());
        // HOME points at a folder inside the temp folder, so cabal does not read or write the real
        // user's home.
        builder.environment().put("HOME", Files.createDirectories(dir.resolve("home")).toString());
        if (sandbox) {
            // The stubs/bin folder, resolved against the working folder, goes before the inherited
            // PATH, so its cabal is found before any installed one.
            builder.environment().put("PATH", Paths.get("stubs", "bin").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        }
        Process process = builder.start();
        // Reading to the end of the stream before waitFor keeps the pipe drained; reading only
        // after waiting could deadlock on a child with a lot of output.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The wait is capped at two minutes, and a timeout fails the test instead of hanging the
        // build.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        return process.exitValue();
    }

    private JsonArray stored() throws Exception {
        try (InputStream in = new URL(serviceUrl + "/projects").openStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonArray.class);
        }
    }

    /**
     * The uploaded records by "name version", with checks that each is a Cabal package whose
     * sha1 is the one of its name and version.
     */
    private static Map<String, JsonObject> byName(JsonArray dependencies) {
        // A TreeMap keys the records by artifactId in sorted order, which the list comparison in
        // the first test relies on; a later record with the same name replaces an earlier one.
        Map<String, JsonObject> named = new TreeMap<>();
        for (JsonElement element : dependencies) {
            JsonObject dependency = element.getAsJsonObject();
            String name = dependency.get("artifactId").getAsString();
            String version = dependency.get("version").getAsString();
            assertTrue(version.matches("\\d+(\\.\\d+)*"), version);
            assertEquals(DependencyType.CABAL.name(), dependency.get("dependencyType").getAsString());
            // The expected sha1 is computed from name, version and the CABAL type, not from any
            // file's bytes.
            assertEquals(new HashCalculator().calculateSha1ByNameVersionAndType(name, version, DependencyType.CABAL),
                    dependency.get("sha1").getAsString());
            named.put(name, dependency);
        }
        return named;
    }

    private static JsonArray dependencies(JsonArray projects) {
        // Exactly one project must have been uploaded.
        assertEquals(1, projects.size());
        return projects.get(0).getAsJsonObject().getAsJsonObject("project").getAsJsonArray("dependencies");
    }

    @Test
    void nixStylePreStepWritesThePlanAndTheDirectPackagesAreUploadedAsTrees() throws Exception {
        // base carries a version range and containers has none; both count as direct packages.
        Path project = project("demo", "base >=4 && <5, containers");

        // Without the sandbox flag, the cabal from the inherited PATH runs the pre-step.
        assertEquals(0, run(false, project, "-haskell.runPreStep", "true"), output);

        assertTrue(Files.isRegularFile(project.resolve("dist-newstyle/cache/plan.json")));
        Map<String, JsonObject> roots = byName(dependencies(stored()));
        // Only the two direct packages are roots, in the TreeMap's sorted order; everything they
        // pull in must appear as children.
        assertEquals(List.of("base", "containers"), new ArrayList<>(roots.keySet()));
        Map<String, JsonObject> children = byName(roots.get("containers").getAsJsonArray("children"));
        // containsAll leaves room for further children of containers besides array and deepseq.
        assertTrue(children.keySet().containsAll(List.of("array", "deepseq")), children.keySet().toString());
    }

    @Test
    void sandboxPreStepCreatesTheSandboxAndItsInstalledPackagesAreUploadedAsTrees() throws Exception {
        Path project = project("demo", "base, containers");

        assertEquals(0, run(true, project, "-haskell.runPreStep", "true"), output);

        assertTrue(output.contains("selected version: cabal-install version 2"), output);
        assertTrue(Files.isRegularFile(project.resolve("cabal.sandbox.config")));
        Map<String, JsonObject> roots = byName(dependencies(stored()));
        // containsAll, not equality, because the sandbox may report more installed packages as
        // roots.
        assertTrue(roots.keySet().containsAll(List.of("base", "containers")), roots.keySet().toString());
        Map<String, JsonObject> children = byName(roots.get("containers").getAsJsonArray("children"));
        assertTrue(children.keySet().containsAll(List.of("array", "deepseq")), children.keySet().toString());
    }

    @Test
    void anUnknownPackageFailsThePreStep() throws Exception {
        Path project = project("bad", "base, nosuchpkg");

        // With failErrorLevel ALL, the failed pre-step makes the agent exit with 1, and nothing
        // reaches the stub.
        assertEquals(1, run(false, project, "-haskell.runPreStep", "true", "-failErrorLevel", "ALL"), output);
        assertTrue(output.contains("unknown package: nosuchpkg"), output);
        assertTrue(output.contains("failed running pre-step command, skipping"), output);
        assertEquals(0, stored().size());

        // The same project with ignorePreStepErrors: the run goes on, finds no plan.json and
        // uploads one project with no dependencies, exiting 0.
        assertEquals(0, run(false, project, "-haskell.runPreStep", "true", "-haskell.ignorePreStepErrors", "true",
                "-failErrorLevel", "ALL"), output);
        assertTrue(output.contains("unknown package: nosuchpkg"), output);
        assertTrue(output.contains("plan.json not found"), output);
        assertEquals(0, dependencies(stored()).size());
    }
}
