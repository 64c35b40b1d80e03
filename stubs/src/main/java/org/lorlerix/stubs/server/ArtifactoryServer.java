// Stand-in for an Artifactory server (not available): serves the REST calls of the Artifactory Java client from a folder of repositories.
package org.lorlerix.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves on 127.0.0.1 under /artifactory, from a folder of repositories: each sub-folder is a
 * local repository holding its files. An optional repositories.json in the folder describes
 * repositories other than local generic ones, e.g.
 * {"docker-local": {"packageType": "docker"},
 * "docker": {"rclass": "virtual", "packageType": "docker", "repositories": ["docker-local"]}};
 * a virtual repository has no folder and shows the files of the first repository it includes
 * that holds a path. Every request needs the user and password (basic authentication) or the
 * access token (bearer) the server was started with, else it gets 401. The calls:
 * <ul>
 * <li>GET api/system/version: the version.</li>
 * <li>GET api/repositories?type=local|remote|virtual: the repositories of that class.</li>
 * <li>GET api/repositories/&lt;key&gt;: a repository's configuration (rclass, packageType, and
 * the included repositories of a virtual one).</li>
 * <li>GET api/storage/&lt;key&gt;/&lt;path&gt;: a folder's children, or a file's size and
 * checksums (sha1, sha256, md5).</li>
 * <li>GET api/archive/download/&lt;key&gt;/&lt;path&gt;?archiveType=tar: the folder's files as a
 * tar, named relative to the folder.</li>
 * </ul>
 * Each request is logged with its answer's status.
 */
public final class ArtifactoryServer {

    public static final String CONTEXT = "/artifactory";

    private static final Logger logger = LoggerFactory.getLogger(ArtifactoryServer.class);
    private static final String JSON = "application/json";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final Gson gson = new Gson();
    private final Path root;
    private final String basicCredentials;
    private final String accessToken;
    private final Map<String, JsonObject> repositories = new TreeMap<>();

    private ArtifactoryServer(Path root, String user, String password, String accessToken) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.basicCredentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.accessToken = accessToken;
        try (Stream<Path> folders = Files.list(this.root)) {
            for (Path folder : folders.filter(Files::isDirectory).collect(Collectors.toList())) {
                repositories.put(folder.getFileName().toString(), new JsonObject());
            }
        }
        Path settings = this.root.resolve("repositories.json");
        if (Files.isRegularFile(settings)) {
            try (Reader reader = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) {
                gson.fromJson(reader, JsonObject.class).entrySet()
                        .forEach(entry -> repositories.put(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4 && args.length != 5) {
            System.err.println("Usage: ArtifactoryServer <port> <repositories folder> <user> <password> [access token]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3], args.length == 5 ? args[4] : null);
        System.out.println("Stand-in Artifactory listening on http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT);
    }

    /**
     * Port 0 takes a free port; stop the server with {@code server.stop(0)}.
     */
    public static HttpServer start(int port, Path repositoriesFolder, String user, String password, String accessToken)
            throws IOException {
        ArtifactoryServer artifactory = new ArtifactoryServer(repositoriesFolder, user, password, accessToken);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(CONTEXT + "/", artifactory::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 500;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getRawPath().substring(CONTEXT.length() + 1);
            if (!("Basic " + basicCredentials).equals(authorization)
                    && (accessToken == null || !("Bearer " + accessToken).equals(authorization))) {
                status = reply(exchange, 401, TEXT, "Bad credentials".getBytes(StandardCharsets.UTF_8));
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                // Only GET is served: any other method, including the PUT deploys and DELETE calls
                // Artifactory accepts, gets 405 here.
                status = reply(exchange, 405, TEXT, new byte[0]);
            } else {
                String decoded = URLDecoder.decode(path, StandardCharsets.UTF_8).replaceAll("/+$", "");
                status = answer(exchange, decoded, exchange.getRequestURI().getQuery());
            }
        } catch (IOException | RuntimeException e) {
            status = reply(exchange, 500, TEXT, ("Internal error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            logger.info("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), status);
            exchange.close();
        }
    }

    private int answer(HttpExchange exchange, String path, String query) throws IOException {
        if (path.equals("api/system/version")) {
            JsonObject version = new JsonObject();
            // The version, revision and empty add-on list are fixed here, unlike Artifactory,
            // which reports its own version, revision and installed add-ons.
            version.addProperty("version", "7.0.0-stand-in");
            version.addProperty("revision", "0");
            version.add("addons", new JsonArray());
            return json(exchange, version);
        }
        if (path.equals("api/repositories")) {
            // Only a query starting with type= filters, and everything after it is taken as the
            // class, so type=local&packageType=docker lists nothing and packageType=docker alone
            // lists every repository; Artifactory treats packageType as a filter of its own.
            String type = query != null && query.startsWith("type=") ? query.substring(5) : null;
            JsonArray list = new JsonArray();
            repositories.forEach((key, settings) -> {
                if (type == null || type.equalsIgnoreCase(rclass(settings))) {
                    JsonObject repository = new JsonObject();
                    repository.addProperty("key", key);
                    repository.addProperty("type", rclass(settings).toUpperCase());
                    repository.addProperty("packageType", packageType(settings));
                    repository.addProperty("url", "http://127.0.0.1" + CONTEXT + "/" + key);
                    list.add(repository);
                }
            });
            return json(exchange, list);
        }
        String[] parts = path.split("/", 3);
        if (path.startsWith("api/repositories/") && repositories.containsKey(parts[2])) {
            // The configuration holds only what repositories.json gives plus key, rclass and
            // packageType, far fewer settings than Artifactory returns for a repository.
            JsonObject configuration = repositories.get(parts[2]).deepCopy();
            configuration.addProperty("key", parts[2]);
            configuration.addProperty("rclass", rclass(configuration));
            configuration.addProperty("packageType", packageType(configuration));
            return json(exchange, configuration);
        }
        if (path.startsWith("api/storage/")) {
            String[] keyAndPath = parts[2].split("/", 2);
            Path item = resolve(keyAndPath[0], keyAndPath.length > 1 ? keyAndPath[1] : "");
            if (item != null) {
                return json(exchange, storageInfo(keyAndPath[0], item));
            }
        }
        // Only the exact query archiveType=tar is served; Artifactory also builds zip, tar.gz and
        // tgz archives, which get 404 here.
        if (path.startsWith("api/archive/download/") && "archiveType=tar".equals(query)) {
            String[] keyAndPath = path.substring("api/archive/download/".length()).split("/", 2);
            Path folder = resolve(keyAndPath[0], keyAndPath.length > 1 ? keyAndPath[1] : "");
            if (folder != null && Files.isDirectory(folder)) {
                return reply(exchange, 200, "application/x-tar", tar(folder));
            }
        }
        return reply(exchange, 404, TEXT, ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static String rclass(JsonObject settings) {
        return settings.has("rclass") ? settings.get("rclass").getAsString() : "local";
    }

    private static String packageType(JsonObject settings) {
        return settings.has("packageType") ? settings.get("packageType").getAsString() : "generic";
    }

    /**
     * The file or folder of a repository path; in a virtual repository, of the first included
     * repository holding it. Null when there is none.
     */
    private Path resolve(String key, String path) {
        JsonObject settings = repositories.get(key);
        if (settings == null) {
            return null;
        }
        if ("virtual".equals(rclass(settings))) {
            for (JsonElement included : settings.getAsJsonArray("repositories")) {
                Path found = resolve(included.getAsString(), path);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        Path repository = root.resolve(key);
        Path item = repository.resolve(path).normalize();
        return item.startsWith(repository) && Files.exists(item) ? item : null;
    }

    private JsonObject storageInfo(String key, Path item) throws IOException {
        Path repository = item;
        while (!repository.getParent().equals(root)) {
            repository = repository.getParent();
        }
        String path = "/" + repository.relativize(item).toString().replace('\\', '/');
        String modified = Instant.ofEpochMilli(Files.getLastModifiedTime(item).toMillis()).toString();
        JsonObject info = new JsonObject();
        info.addProperty("repo", key);
        info.addProperty("path", path);
        // Creation, last modification and last update all take the file's modification time here,
        // whereas Artifactory tracks each of them separately.
        info.addProperty("created", modified);
        info.addProperty("lastModified", modified);
        info.addProperty("lastUpdated", modified);
        info.addProperty("uri", "http://127.0.0.1" + CONTEXT + "/api/storage/" + key + path);
        if (Files.isDirectory(item)) {
            JsonArray children = new JsonArray();
            try (Stream<Path> files = Files.list(item)) {
                for (Path child : files.sorted().collect(Collectors.toList())) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("uri", "/" + child.getFileName());
                    entry.addProperty("folder", Files.isDirectory(child));
                    children.add(entry);
                }
            }
            info.add("children", children);
        } else {
            byte[] content = Files.readAllBytes(item);
            JsonObject checksums = new JsonObject();
            checksums.addProperty("sha1", digest("SHA-1", content));
            checksums.addProperty("md5", digest("MD5", content));
            checksums.addProperty("sha256", digest("SHA-256", content));
            info.addProperty("size", String.valueOf(content.length));
            // The MIME type is the same for every file, while Artifactory derives it from the file
            // name.
            info.addProperty("mimeType", "application/octet-stream");
            info.addProperty("downloadUri", "http://127.0.0.1" + CONTEXT + "/" + key + path);
            info.add("checksums", checksums);
            // Original checksums repeat the computed ones here; Artifactory reports as original
            // the checksums that came with the deploy.
            info.add("originalChecksums", checksums);
        }
        return info;
    }

    private static String digest(String algorithm, byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The whole tar is built before answering, so an unreadable file gives a 500, not a cut tar.
     */
    private static byte[] tar(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(file -> !file.equals(folder)).sorted().collect(Collectors.toCollection(ArrayList::new));
        }
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (Path file : files) {
                String name = folder.relativize(file).toString().replace('\\', '/');
                TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), Files.isDirectory(file) ? name + "/" : name);
                tar.putArchiveEntry(entry);
                if (Files.isRegularFile(file)) {
                    Files.copy(file, tar);
                } else if (!Files.isDirectory(file)) {
                    throw new IOException("Can't read " + file);
                }
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    private int json(HttpExchange exchange, Object body) throws IOException {
        return reply(exchange, 200, JSON, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
