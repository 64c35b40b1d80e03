/*
 * Runs complete scans against two local HTTP stubs. One is a repository server that serves the
 * folder tree under repos to user 'admin' with password 'secret'; the other is a vendor server
 * that records each uploaded project. Setup stores a generic repository with two jars and a text
 * file, and a docker-local repository holding one image whose layers carry a dpkg status file and
 * a plain file. Each test runs Main.run with the repository options, then reads the stored
 * projects back as name to version, dependency count and sorted dependencies. The last test calls
 * DockerImageSystemPackagesManager directly on unpacked layer folders.
 */
package org.lorlerix.fs.scanOrigins.artifactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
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
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.DockerImage;
import org.lorlerix.agent.dependency.resolver.docker.DockerImageSystemPackagesManager;
import org.lorlerix.stubs.server.ArtifactoryServer;
import org.lorlerix.stubs.server.VendorServer;
import org.lorlerix.utils.StatusCode;

class ArtifactoryScanTest {

    /**
     * Three dpkg status entries: libc6, with a description continued on an indented line; zlib1g,
     * whose version carries an epoch; and old-tool, whose status is deinstall. Only libc6 and
     * zlib1g are expected in results, with the version 1:1.2.13 kept as written.
     */
    private static final String DPKG_STATUS = "Package: libc6\nStatus: install ok installed\nArchitecture: amd64\n"
            + "Version: 2.36-9\nDescription: GNU C Library\n shared libraries\n\n"
            + "Package: zlib1g\nStatus: install ok installed\nArchitecture: amd64\nVersion: 1:1.2.13\n\n"
            + "Package: old-tool\nStatus: deinstall ok config-files\nArchitecture: amd64\nVersion: 0.1\n";

    @TempDir
    Path dir;

    /**
     * Storage root served by the repository stub. Its first level is the repository key, so
     * libs-release/com/acme/a/1.0/a-1.0.jar lies in repository libs-release.
     */
    private Path repos;
    private HttpServer vendor;
    private HttpServer artifactory;
    private String serviceUrl;

    @BeforeEach
    void start() throws Exception {
        repos = dir.resolve("repos");
        Files.createDirectories(dir.resolve("scan"));
        write(repos.resolve("libs-release/com/acme/a/1.0/a-1.0.jar"), "jar a".getBytes(StandardCharsets.UTF_8));
        write(repos.resolve("libs-release/com/acme/b/2.0/b-2.0.jar"), "jar b".getBytes(StandardCharsets.UTF_8));
        write(repos.resolve("libs-release/README.txt"), "no dependency".getBytes(StandardCharsets.UTF_8));
        // repositories.json gives docker-local the package type docker; libs-release has no entry
        // and is scanned as the generic repository of the first test.
        write(repos.resolve("repositories.json"), "{\"docker-local\": {\"packageType\": \"docker\"}}".getBytes(StandardCharsets.UTF_8));
        image("docker-local/app/1.0", layer("var/lib/dpkg/status", DPKG_STATUS), layer("app/hello.txt", "hi"));
        Files.writeString(dir.resolve("vulnerabilities.json"), "{}");
        // Port 0 lets the system pick a free port, read back through getAddress; the vendor stub
        // starts from an empty vulnerability file.
        vendor = VendorServer.start(0, dir.resolve("vulnerabilities.json"));
        serviceUrl = "http://127.0.0.1:" + vendor.getAddress().getPort() + VendorServer.PATH;
        artifactory = ArtifactoryServer.start(0, repos, "admin", "secret", null);
    }

    @AfterEach
    void stop() {
        // Both servers are stopped after every test, failing ones included, so their ports are
        // released.
        vendor.stop(0);
        artifactory.stop(0);
    }

    private StatusCode run(String password, String... extra) {
        // -d points at the empty scan folder, so the main project 'demo' has no dependencies of
        // its own. Only the password varies, to test rejected credentials; extra options are
        // appended last.
        List<String> args = new ArrayList<>(List.of("-noConfig", "true", "-apiKey", "key", "-product", "shop",
                "-project", "demo", "-d", dir.resolve("scan").toString(), "-wss.url", serviceUrl,
                "-artifactory.enableScan", "true", "-artifactory.userName", "admin", "-artifactory.userPassword", password,
                "-artifactory.url", "http://127.0.0.1:" + artifactory.getAddress().getPort() + ArtifactoryServer.CONTEXT));
        args.addAll(List.of(extra));
        return Main.run(args.toArray(new String[0]));
    }

    /**
     * Each stored project by name: its version and its dependencies as "name version sha1".
     */
    private Map<String, String> storedProjects() throws Exception {
        String stored;
        // The vendor stub lists its stored projects as JSON under /projects.
        try (InputStream in = new URL(serviceUrl + "/projects").openStream()) {
            stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> projects = new TreeMap<>();
        for (JsonElement element : new Gson().fromJson(stored, JsonArray.class)) {
            JsonObject project = element.getAsJsonObject().getAsJsonObject("project");
            Set<String> dependencies = new TreeSet<>();
            // The list keeps repeats and the set drops them. A value reads 'version count [sorted
            // set]', so a count equal to the set's size shows each dependency appears once.
            List<String> all = new ArrayList<>();
            for (JsonElement dependency : project.getAsJsonArray("dependencies")) {
                DependencyInfo info = new Gson().fromJson(dependency, DependencyInfo.class);
                all.add(info.getArtifactId());
                dependencies.add(info.getArtifactId() + " " + info.getVersion() + " " + info.getSha1());
            }
            // A project without a coordinates version gives an empty string, so its value starts
            // with a space, as in ' 2 [a-1.0.jar null ...]'.
            JsonElement version = project.getAsJsonObject("coordinates").get("version");
            projects.put(element.getAsJsonObject().get("name").getAsString(),
                    (version == null ? "" : version.getAsString()) + " " + all.size() + " " + dependencies);
        }
        return projects;
    }

    @Test
    void aGenericRepositoryIsOneProjectWithItsJarsAndTheirSha1s() throws Exception {
        // Only libs-release is scanned. Its two jars become dependencies named by file name, with
        // a null version and the SHA-1 of their content, while README.txt adds nothing.
        assertEquals(StatusCode.SUCCESS, run("secret", "-artifactory.repoKeys", "libs-release"));

        assertEquals(Map.of("demo", "1.0 0 []", "libs-release", " 2 [a-1.0.jar null " + sha1("jar a")
                + ", b-2.0.jar null " + sha1("jar b") + "]"), storedProjects());
    }

    @Test
    void aDockerImageIsOneProjectNamedAfterImageAndTagWithItsOsPackagesOnce() throws Exception {
        // The image project is named 'app' with the tag 1.0 as its version. Count and set size are
        // both 2, so each OS package appears once, with the SHA-1 HashCalculator derives from
        // name, version and DEBIAN; the hello.txt layer adds nothing.
        assertEquals(StatusCode.SUCCESS, run("secret", "-artifactory.repoKeys", "docker-local"));

        assertEquals("1.0 2 [libc6 2.36-9 " + packageSha1("libc6", "2.36-9") + ", zlib1g 1:1.2.13 "
                + packageSha1("zlib1g", "1:1.2.13") + "]", storedProjects().get("app"));
    }

    @Test
    void anUnknownRepoKeyScansNothingAndWrongCredentialsEndInAnError() throws Exception {
        // A wrong password ends in ERROR before any project reaches the vendor, not even 'demo'.
        assertEquals(StatusCode.ERROR, run("wrong"));
        assertEquals(Set.of(), storedProjects().keySet());

        // An unknown repository key is no error: the run succeeds and only 'demo' is stored.
        assertEquals(StatusCode.SUCCESS, run("secret", "-artifactory.repoKeys", "no-such-repo"));
        assertEquals(Set.of("demo"), storedProjects().keySet());
    }

    @Test
    void theIncludeAndExcludeRegexesChooseFilesAndImages() throws Exception {
        // A second image 'web' with the same packages, so its removal by the exclusion can be
        // seen.
        image("docker-local/web/1.0", layer("var/lib/dpkg/status", DPKG_STATUS));

        // Includes are comma-separated regexes over repository key and path: all of docker-local
        // and only a-1.0.jar from libs-release. The exclusion then removes everything under web,
        // leaving demo, libs-release with one jar, and app.
        assertEquals(StatusCode.SUCCESS, run("secret", "-artifactory.includes", "docker-local/.*,libs-release/.*/a-1\\.0\\.jar",
                "-artifactory.excludes", ".*/web/.*"));

        Map<String, String> projects = storedProjects();
        assertEquals(Set.of("demo", "libs-release", "app"), projects.keySet());
        assertEquals(" 1 [a-1.0.jar null " + sha1("jar a") + "]", projects.get("libs-release"));
    }

    @Test
    void aTagThatFailsToDownloadDoesNotSkipTheImagesLaterTags() throws Exception {
        // An earlier tag 0.9 whose folder also holds a symbolic link to a path that does not
        // exist, so fetching that tag fails.
        image("docker-local/app/0.9", layer("var/lib/dpkg/status", DPKG_STATUS));
        Files.createSymbolicLink(repos.resolve("docker-local/app/0.9/unreadable"), dir.resolve("missing"));

        assertEquals(StatusCode.SUCCESS, run("secret", "-artifactory.repoKeys", "docker-local"));

        // The first five characters, '1.0 2', are tag 1.0's version and its package count.
        assertEquals("1.0 2", storedProjects().get("app").substring(0, 5));
    }

    @Test
    void layersGiveTheInstalledDebianAndAlpinePackagesOnce() throws Exception {
        // Two unpacked layer folders carry the same dpkg status; the second also adds an apk
        // installed database with musl and busybox.
        Path layer1 = dir.resolve("layer1");
        write(layer1.resolve("var/lib/dpkg/status"), DPKG_STATUS.getBytes(StandardCharsets.UTF_8));
        Path layer2 = dir.resolve("layer2");
        write(layer2.resolve("var/lib/dpkg/status"), DPKG_STATUS.getBytes(StandardCharsets.UTF_8));
        write(layer2.resolve("lib/apk/db/installed"), ("C:Q1abc=\nP:musl\nV:1.2.4-r2\nA:x86_64\n\n"
                + "P:busybox\nV:1.36.1-r5\nA:x86_64\nD:so:libc.musl-x86_64.so.1\n").getBytes(StandardCharsets.UTF_8));
        DockerImageSystemPackagesManager manager = new DockerImageSystemPackagesManager();
        DockerImage image = new DockerImage("app", "1.0", "id");

        // Each layer is scanned in turn into the same manager and image, with index 1 and then 2.
        manager.scanDockerEntitySystemPackages(image, layer1.toFile(), null, 1);
        manager.scanDockerEntitySystemPackages(image, layer2.toFile(), null, 2);

        // Each package is listed once although libc6 and zlib1g occur in both layers. dpkg entries
        // become name_version_arch.deb and apk entries name-version.apk, and the list also fixes
        // their order.
        assertEquals(List.of("DEBIAN libc6_2.36-9_amd64.deb", "DEBIAN zlib1g_1:1.2.13_amd64.deb",
                        "ALPINE musl-1.2.4-r2.apk", "ALPINE busybox-1.36.1-r5.apk"),
                manager.getSystemPackagesMap().values().stream().map(d -> d.getDependencyType() + " " + d.getFilename())
                        .collect(Collectors.toList()));
        // Two scans leave two sub-statistics entries on the image.
        assertEquals(2, image.getSubStatistics().size());
    }

    private static String sha1(String text) {
        // sha1Hex encodes the text as UTF-8, matching the bytes written for the jars.
        return DigestUtils.sha1Hex(text);
    }

    private static String packageSha1(String name, String version) {
        // The SHA-1 expected for a dpkg package is derived from name, version and the DEBIAN type,
        // not from file content.
        return new org.lorlerix.agent.hash.HashCalculator().calculateSha1ByNameVersionAndType(name, version,
                org.lorlerix.agent.api.model.DependencyType.DEBIAN);
    }

    /**
     * An image as Artifactory stores it: manifest.json and the config and layer blobs, named
     * sha256__&lt;digest&gt;, in the repository's image/tag folder.
     */
    private void image(String path, byte[]... layers) throws Exception {
        // The config blob is a small JSON document, stored and referenced by its own SHA-256 just
        // like the layers.
        byte[] config = "{\"architecture\":\"amd64\"}".getBytes(StandardCharsets.UTF_8);
        StringBuilder layersJson = new StringBuilder();
        for (byte[] layer : layers) {
            // Each layer's digest is the SHA-256 hex of its gzipped bytes. It is used both in the
            // manifest entry and in the blob's file name sha256__<hex>, and entries after the
            // first are preceded by a comma.
            layersJson.append(layersJson.length() == 0 ? "" : ",").append("{\"mediaType\": \"application/vnd.docker.image.rootfs.diff.tar.gzip\",")
                    .append("\"size\": ").append(layer.length).append(", \"digest\": \"sha256:").append(DigestUtils.sha256Hex(layer)).append("\"}");
            write(repos.resolve(path + "/sha256__" + DigestUtils.sha256Hex(layer)), layer);
        }
        write(repos.resolve(path + "/sha256__" + DigestUtils.sha256Hex(config)), config);
        write(repos.resolve(path + "/manifest.json"), ("{\"schemaVersion\": 2, \"config\": {\"mediaType\": "
                + "\"application/vnd.docker.container.image.v1+json\", \"size\": " + config.length + ", \"digest\": \"sha256:"
                + DigestUtils.sha256Hex(config) + "\"}, \"layers\": [" + layersJson + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one gzipped tar layer holding a single file with the given name and UTF-8 content.
     */
    private static byte[] layer(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // The size goes into the entry header before the entry is opened; the tar stream
            // rejects writes beyond the size in the header.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        // Closing the tar stream also finished the gzip stream, so the trailer is in the buffer
        // before the bytes are taken.
        return bytes.toByteArray();
    }

    private static void write(Path file, byte[] content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }
}
