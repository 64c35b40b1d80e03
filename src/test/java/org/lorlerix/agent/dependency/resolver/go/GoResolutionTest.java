/*
 * Each test builds a Go project in the temp folder and runs Main as a child process with a chosen
 * PATH and Go environment. The child uploads to a fresh VendorServer started per test. The test
 * then reads what the server stored for its project name and flattens the dependency tree into
 * sorted strings. All module downloads come from a file-based proxy built in @BeforeEach, and libb
 * is reached through a replace directive. Each test builds its project before calling run, and
 * reads uploads only after the run returns.
 */
package org.lorlerix.agent.dependency.resolver.go;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import org.lorlerix.stubs.server.VendorServer;

/**
 * Whole runs of the start in a child process whose PATH holds the vgo and vndr stand-ins of
 * stubs/bin. Go resolves offline: example.com/liba v1.2.0 comes from a module proxy folder
 * (file://), example.com/libb (a pseudo-version) from a local replace.
 */
class GoResolutionTest {

    /**
     * The path is resolved against the working directory, so the stubs folder has to sit under the
     * directory the tests run from.
     */
    private static final String STUBS = Paths.get("stubs/bin").toAbsolutePath().toString();
    /**
     * libb's pseudo-version v0.0.0-20200102030405-abcdef123456 shows up as a null version with
     * commit abcdef123456, while liba keeps v1.2.0.
     */
    private static final String MODULES = "[example.com example.com/liba v1.2.0 null, example.com example.com/libb null abcdef123456]";

    @TempDir
    Path dir;

    private HttpServer server;
    private String output;

    @BeforeEach
    void start() throws Exception {
        server = VendorServer.start(0, Files.writeString(dir.resolve("vulnerabilities.json"), "{}"));
        Path proxy = Files.createDirectories(dir.resolve("proxy/example.com/liba/@v"));
        Files.writeString(proxy.resolve("list"), "v1.2.0\n");
        Files.writeString(proxy.resolve("v1.2.0.info"), "{\"Version\":\"v1.2.0\",\"Time\":\"2020-01-01T00:00:00Z\"}");
        Files.writeString(proxy.resolve("v1.2.0.mod"), "module example.com/liba\n");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(proxy.resolve("v1.2.0.zip")))) {
            for (String[] file : new String[][] {{"go.mod", "module example.com/liba\n"},
                    {"liba.go", "package liba\n\nfunc Name() string { return \"a\" }\n"}}) {
                zip.putNextEntry(new ZipEntry("example.com/liba@v1.2.0/" + file[0]));
                zip.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // libb is a local module that imports liba. This gives the detailed tree its libb > liba
        // edge.
        write(dir.resolve("libb/go.mod"), "module example.com/libb\n\ngo 1.19\n");
        write(dir.resolve("libb/libb.go"), "package libb\n\nimport \"example.com/liba\"\n\nfunc Name() string { return liba.Name() }\n");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private Path goProject(String name, String goMod) throws Exception {
        Path project = dir.resolve(name);
        write(project.resolve("go.mod"), goMod);
        write(project.resolve("main.go"), "package main\n\nimport (\n\t\"fmt\"\n\n\t\"example.com/liba\"\n\t\"example.com/libb\"\n)\n\n"
                + "func main() { fmt.Println(liba.Name(), libb.Name()) }\n");
        return project;
    }

    /**
     * liba is required by its released version, and libb by a pseudo-version that is then replaced
     * by the ../libb folder.
     */
    private Path appProject(String name) throws Exception {
        return goProject(name, "module example.com/app\n\ngo 1.19\n\nrequire (\n\texample.com/liba v1.2.0\n"
                + "\texample.com/libb v0.0.0-20200102030405-abcdef123456\n)\n\nreplace example.com/libb => ../libb\n");
    }

    /**
     * Runs Main in a child process with the given PATH; the output is kept in 'output'.
     */
    private int run(Path project, String path, String... settings) throws Exception {
        // The child uses the same java binary and class path as the test JVM, plus the options
        // every run shares. Extra settings are appended after them.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-noConfig", "true", "-apiKey", "key",
                "-product", "shop", "-project", project.getFileName().toString(), "-d", project.toString(),
                "-wss.url", "http://127.0.0.1:" + server.getAddress().getPort() + VendorServer.PATH));
        command.addAll(List.of(settings));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // -mod=mod lets go update go.mod instead of failing on it, and -modcacherw leaves the
        // module cache writable so JUnit can delete the temp folder. GOSUMDB off skips checksum
        // lookups that the local proxy cannot serve, and the cache lives in the temp folder.
        builder.environment().putAll(Map.of("PATH", path, "GOFLAGS", "-mod=mod -modcacherw", "GOSUMDB", "off",
                "GOPROXY", dir.resolve("proxy").toUri().toString(),
                "GOMODCACHE", dir.resolve("modcache").toString()));
        // Removing GOPATH keeps a value inherited from the test's environment out of the child.
        builder.environment().remove("GOPATH");
        Process process = builder.start();
        // The whole output is read before waitFor, so the child cannot block on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    /**
     * The uploaded dependencies of the project as "groupId artifactId version commit", children
     * after their parent with " > " before them.
     */
    private Set<String> uploaded(String projectName) throws Exception {
        String stored;
        try (InputStream in = new URL("http://127.0.0.1:" + server.getAddress().getPort() + VendorServer.PROJECTS_PATH).openStream()) {
            stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Set<String> dependencies = new TreeSet<>();
        for (JsonElement project : new Gson().fromJson(stored, JsonArray.class)) {
            // The server keeps every project uploaded during the test, so entries are filtered by
            // name. This matters in the test that runs twice with different project names.
            if (project.getAsJsonObject().get("name").getAsString().equals(projectName)) {
                describe(project.getAsJsonObject().getAsJsonObject("project").getAsJsonArray("dependencies"), "", dependencies);
            }
        }
        return dependencies;
    }

    private static void describe(JsonArray dependencies, String prefix, Set<String> into) {
        for (JsonElement element : dependencies) {
            JsonObject dependency = element.getAsJsonObject();
            // Version and commit are printed through JsonElement.toString, so JSON strings carry
            // quotes and missing fields print as null. The quotes are stripped before storing, and
            // also from the prefix passed to the children.
            String text = prefix + dependency.get("groupId").getAsString() + " " + dependency.get("artifactId").getAsString()
                    + " " + dependency.get("version") + " " + dependency.get("commit");
            into.add(text.replace("\"", ""));
            describe(dependency.getAsJsonArray("children"), text.replace("\"", "") + " > ", into);
        }
    }

    /**
     * The stubs folder comes first, so its commands take precedence over same-named programs
     * elsewhere on PATH.
     */
    private String pathWithStubs() {
        return STUBS + ":" + System.getenv("PATH");
    }

    @Test
    void goModulesPreStepVendorsAndBothModulesAreUploaded() throws Exception {
        Path project = appProject("modules");

        assertEquals(0, run(project, pathWithStubs(), "-go.collectDependenciesAtRuntime", "true"), output);

        // modules.txt under vendor only exists if the run carried out its vendoring pre-step.
        assertTrue(Files.readString(project.resolve("vendor/modules.txt")).contains("# example.com/liba v1.2.0"), output);
        assertEquals(MODULES, uploaded("modules").toString());
    }

    @Test
    void vgoResolvesTheSameAndTheDetailedTreeFollowsTheImports() throws Exception {
        Path project = appProject("vgo");

        assertEquals(0, run(project, pathWithStubs(), "-go.collectDependenciesAtRuntime", "true",
                "-go.dependencyManager", "vgo", "-go.detailedHierarchyTree", "true"), output);

        assertTrue(Files.isRegularFile(project.resolve("vendor/modules.txt")), output);
        // With the detailed tree, liba is listed on its own and again under libb, because libb.go
        // imports it.
        assertEquals("[example.com example.com/liba v1.2.0 null, example.com example.com/libb null abcdef123456, "
                + "example.com example.com/libb null abcdef123456 > example.com example.com/liba v1.2.0 null]",
                uploaded("vgo").toString());
    }

    @Test
    void vndrResolvesVendorConf() throws Exception {
        Path project = dir.resolve("vndr");
        write(project.resolve("main.go"), "package main\n\nimport \"github.com/acme/util\"\n\nfunc main() { util.Run() }\n");
        write(project.resolve("vendor/github.com/acme/util/util.go"), "package util\n\nfunc Run() {}\n");
        // The comment line is skipped, and the single entry becomes acme github.com/acme/util with
        // a commit and no version.
        write(project.resolve("vendor.conf"), "# pinned\ngithub.com/acme/util   1a2b3c4d5e6f\n");

        assertEquals(0, run(project, pathWithStubs(), "-go.collectDependenciesAtRuntime", "true"), output);

        assertEquals("[acme github.com/acme/util null 1a2b3c4d5e6f]", uploaded("vndr").toString());
    }

    @Test
    void aMalformedRequireLineIsReportedAndTheOtherRequirementsResolve() throws Exception {
        // The first require line has no version. The run must report it and still upload liba from
        // the block below.
        Path project = goProject("malformed", "module example.com/app\n\nrequire example.com/broken\n\nrequire (\n\texample.com/liba v1.2.0\n)\n");

        assertEquals(0, run(project, pathWithStubs(), "-go.collectDependenciesAtRuntime", "true"), output);

        assertTrue(output.contains("There was an error in running 'go build' command"), output);
        assertTrue(output.contains("IndexOutOfBound Exception: row: require example.com/broken"), output);
        assertEquals("[example.com example.com/liba v1.2.0 null]", uploaded("malformed").toString());
    }

    @Test
    void withoutGoOnThePathTheRunReportsItAndGoesOn() throws Exception {
        Path project = appProject("nogo");

        // PATH holds only the stubs, and runtime collection is off, so the run reports that no
        // manager was recommended, exits 0 and uploads nothing for the project.
        assertEquals(0, run(project, STUBS), output);
        assertTrue(output.contains("no Go dependency manager recommended"), output);
        assertEquals(Set.of(), uploaded("nogo"));

        // When the modules manager is forced, go build fails for lack of a go binary, yet the
        // go.mod requirements are still parsed and uploaded.
        assertEquals(0, run(project, STUBS, "-go.collectDependenciesAtRuntime", "true", "-go.dependencyManager", "modules"), output);
        assertTrue(output.contains("There was an error in running 'go build' command"), output);
        assertEquals(MODULES, uploaded("nogo").toString());

        // With failErrorLevel ALL the same error makes the run exit with 1. A separate project
        // name is passed so that any upload from this run can be told apart from the earlier nogo
        // one, and none is expected.
        assertEquals(1, run(project, STUBS, "-go.collectDependenciesAtRuntime", "true", "-go.dependencyManager", "modules",
                "-failErrorLevel", "ALL", "-project", "nogo-all"), output);
        assertEquals(Set.of(), uploaded("nogo-all"));
    }
}
