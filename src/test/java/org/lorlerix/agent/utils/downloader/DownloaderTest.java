package org.lorlerix.agent.utils.downloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.net.httpserver.HttpServer;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.config.FSAConfigurationManager;

class DownloaderTest {

    @TempDir
    Path dir;

    /**
     * The handler runs on server threads while the test thread reads and clears the list, so a
     * thread-safe list is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;

    /**
     * Serves the files and folders under dir/repo (a folder answers its name), 404 otherwise, and
     * records each request line's URI.
     */
    @BeforeEach
    void start() throws Exception {
        // The only file served is org/example/lib/1.0/lib-1.0.jar.
        Path repo = dir.resolve("repo/org/example/lib/1.0");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("lib-1.0.jar"), "jar bytes");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            // Strips the leading /maven2, e.g. /maven2/org/example/lib/1.0/lib-1.0.jar maps to
            // dir/repo/org/example/lib/1.0/lib-1.0.jar.
            Path file = dir.resolve("repo" + exchange.getRequestURI().getPath().replaceFirst("^/maven2", ""));
            // Checked in order: proxy-form request, then file contents, then "folder" for a
            // directory or "missing" otherwise.
            byte[] body = uri.startsWith("http://") ? "via proxy".getBytes(StandardCharsets.UTF_8)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file)
                    : (Files.isDirectory(file) ? "folder" : "missing").getBytes(StandardCharsets.UTF_8);
            // Any existing path answers 200, folders included, so a probe of /maven2/org/example
            // succeeds; other paths answer 404.
            exchange.sendResponseHeaders(uri.startsWith("http://") || Files.exists(file) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/maven2/";
        // Only the constructor's effect on JavaDownloader's Maven URL is used; the manager itself
        // is not kept.
        new FSAConfigurationManager(new String[] {"-noConfig", "true", "-maven.centralUrl", base});
        // Guards the tests below against ever asking the public repository.
        assertTrue(JavaDownloader.buildMavenUrl(new DependencyInfo("g", "a", "1")).startsWith(base));
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // Restores the default constant, because the URL set through the configuration would
        // otherwise carry over to tests outside this class.
        JavaDownloader.setMavenCentralUrl(JavaDownloader.MAVEN_CENTRAL_WITH_FILE_PATH);
    }

    @Test
    void downloadsIntoTheTempFolderAndReadsText() throws Exception {
        // No dependency info, only an explicit URL.
        JavaDownloader downloader = new JavaDownloader(null, base + "org/example/lib/1.0/lib-1.0.jar");
        assertEquals(200, downloader.downloadResource().getStatus());

        Path saved = Path.of(downloader.getResourcePath());
        assertEquals("lib-1.0.jar", saved.getFileName().toString());
        // The file is saved in a folder whose name starts with lorlerix-download-resources.
        assertTrue(saved.getParent().getFileName().toString().startsWith("lorlerix-download-resources"));
        assertEquals("jar bytes", Files.readString(saved));
        String sha1 = downloader.resolveResourceHash(saved.toFile());
        // The downloader's hash must equal the plain file SHA-1 from HashCalculator.
        assertEquals(new HashCalculator().calculateSHA1(saved.toFile()), sha1);

        Path copy = dir.resolve("copy.txt");
        // With a target path, the text is both returned and written to that file.
        assertEquals("jar bytes", downloader.getUrlContent(copy.toString()));
        assertEquals("jar bytes", Files.readString(copy));
        downloader.setUrl(base + "nothing.txt");
        // A 404 gives an empty string.
        assertEquals("", downloader.getUrlContent(null));
    }

    @Test
    void buildsMavenUrlsFromTheSetting() {
        DependencyInfo lib = new DependencyInfo("org.example", "lib", "1.0");
        String url = JavaDownloader.buildMavenUrl(lib);
        // The dots of the group become folders: org.example and lib 1.0 give
        // org/example/lib/1.0/lib-1.0.jar.
        assertEquals(base + "org/example/lib/1.0/lib-1.0.jar", url);

        JavaDownloader downloader = new JavaDownloader(lib, url);
        assertEquals(200, downloader.downloadResource().getStatus());
        assertEquals("jar bytes", downloader.getUrlContent(null));
    }

    @Test
    void remembersMissingGroupsAndArtifacts() {
        // One downloader is reused throughout, so the misses it remembers carry over from one
        // fetch to the next.
        JavaDownloader downloader = new JavaDownloader();
        fetch(downloader, new DependencyInfo("com.absent", "lib", "1.0"));
        // After the jar is missing, the downloader probed the group folder, which also answered
        // 404.
        assertTrue(requests.contains("/maven2/com/absent"));
        requests.clear();
        // A second artifact in the known-missing group gets no response and sends no request.
        assertNull(fetch(downloader, new DependencyInfo("com.absent", "other", "2.0")));
        assertEquals(List.of(), requests);

        // An existing group with a missing artifact keeps the group's other artifacts reachable.
        assertEquals(404, fetch(downloader, new DependencyInfo("org.example", "gone", "1.0")).getStatus());
        // The group folder exists, so the downloader went on to probe the artifact folder, which
        // is missing.
        assertTrue(requests.contains("/maven2/org/example/gone"));
        // Another version of the missing artifact also gives no response.
        assertNull(fetch(downloader, new DependencyInfo("org.example", "gone", "1.1")));
        assertEquals(200, fetch(downloader, new DependencyInfo("org.example", "lib", "1.0")).getStatus());

        // A missing artifact whose name begins another's leaves that other one reachable.
        assertEquals(404, fetch(downloader, new DependencyInfo("org.example", "li", "1.0")).getStatus());
        assertEquals(200, fetch(downloader, new DependencyInfo("org.example", "lib", "1.0")).getStatus());
    }

    @Test
    void goesThroughTheProxy() throws Exception {
        // Nothing listens on port 1: only the proxy can answer.
        JavaDownloader downloader = new JavaDownloader(null, "http://127.0.0.1:1/lib/lib.jar");
        // The proxy is the local server itself, which receives the absolute URI in the request
        // line.
        downloader.setProxy(new Proxy(Proxy.Type.HTTP, server.getAddress()));
        assertEquals(200, downloader.downloadResource().getStatus());
        assertEquals(List.of("http://127.0.0.1:1/lib/lib.jar"), requests);
        assertEquals("via proxy", Files.readString(Path.of(downloader.getResourcePath())));
    }

    /**
     * Sets the dependency before the URL built from it; downloadResource returns null when the
     * downloader skips a known miss.
     */
    private ClientResponse fetch(JavaDownloader downloader, DependencyInfo dependency) {
        downloader.setDependencyInfo(dependency);
        downloader.setUrl(JavaDownloader.buildMavenUrl(dependency));
        return downloader.downloadResource();
    }
}
