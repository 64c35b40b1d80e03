/*
 * Runs the agent's Main in a separate JVM against a small .NET solution and a local vendor HTTP
 * server, then reads back the project the agent uploaded. The test compiles a library and an app
 * that uses it. It serves five vulnerabilities under the library's sha1, each naming one
 * Lib.Parser element. It checks the per-vulnerability status and, for the reachable elements, that
 * each trace runs from the element to application code. The server is stopped in finally, so its
 * port is released even when an assertion fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.DependencyInfoFactory;
import org.lorlerix.agent.Main;
import org.lorlerix.stubs.server.VendorServer;

/**
 * The .NET analysis from the start, with the dotnet stand-in and the stand-in vendor server: the
 * result the start uploads for the library.
 */
class DotNetAnalyzerTest {
    @TempDir
    Path dir;

    @Test
    void appCallingParseGetsATraceToItAndEachElementItsStatus() throws Exception {
        // the app reads a property and creates the type; it is named by a relative path with ".."
        Path sln = Files.createDirectories(dir.resolve("sln"));
        // LIB defines Parser with Parse, Safe and a Count property; the app compiled next uses
        // Parse, the Count getter and the constructor, but never Safe.
        Path lib = DotNetRulesTest.compile(sln, "Lib.dll", DotNetRulesTest.LIB);
        // a second copy of the library: two dependencies with one sha1
        Files.copy(lib, Files.createDirectories(sln.resolve("copy")).resolve("Lib.dll"));
        DotNetRulesTest.compile(sln, "App.dll", "namespace App { public class Helper { public string Run(string s) {"
                + " return Lib.Parser.Parse(s); } }\npublic class Program { public static void Main(string[] a) {"
                + " Lib.Parser p = new Lib.Parser(); System.Console.WriteLine(Lib.Parser.Parse(a[0]) + new Helper().Run(a[1]) + p.Count); } } }", lib);
        // the start runs from a folder beside the tools, as in the program's own layout
        FileUtils.copyDirectory(DotNetRulesTest.TOOLS.toFile(), dir.resolve("dotNet/DotnetPrioritize").toFile());
        // Builds five entries CVE-0 to CVE-4, one per element, with a comma before every entry but
        // the first; for i=2 this gives ,{"name": "CVE-2", "elements": ["Lib.Parser:Missing"],
        // ...}.
        StringBuilder data = new StringBuilder();
        String[] elements = {"Parse", "Safe", "Missing", "Count", "Parser"};
        for (int i = 0; i < elements.length; i++) {
            data.append(i == 0 ? "" : ",").append("{\"name\": \"CVE-").append(i).append("\", \"elements\": [\"Lib.Parser:")
                    .append(elements[i]).append("\"], \"vulnerableEntities\": []}");
        }
        // The key is computed with DependencyInfoFactory for sln/Lib.dll; the copy in sln/copy has
        // the same bytes, so both dependencies share it.
        String sha1 = new DependencyInfoFactory().createDependencyInfo(sln.toFile(), "Lib.dll").getSha1();
        HttpServer server = VendorServer.start(0, Files.writeString(dir.resolve("data.json"), "{\"" + sha1 + "\": [" + data + "]}"));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // The child reuses this JVM's java binary and classpath. -appPath and -d are resolved
            // from the run folder, so ../sln means dir/sln. -wss.url points at the server's upload
            // path on the port the system chose for port 0.
            List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), Main.class.getName(), "-noConfig", "true", "-apiKey", "key",
                    "-product", "shop", "-project", "app", "-appPath", "../sln/App.dll", "-d", "../sln",
                    "-enableImpactAnalysis", "true", "-wss.url", url + VendorServer.PATH));
            // Stderr is merged into stdout, and all of it is read before waitFor so the child
            // cannot block on a full pipe; the text then serves as the assertion message.
            Process process = new ProcessBuilder(command).directory(Files.createDirectories(dir.resolve("run")).toFile())
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            JsonObject result = null;
            // Only the first uploaded project is read, and among its dependencies the last one
            // carrying vulnerabilityAnalysisResult is the one checked.
            try (InputStream in = new URL(url + VendorServer.PROJECTS_PATH).openStream()) {
                for (JsonElement dependency : new Gson().fromJson(new String(in.readAllBytes()), JsonArray.class).get(0)
                        .getAsJsonObject().getAsJsonObject("project").getAsJsonArray("dependencies")) {
                    if (dependency.getAsJsonObject().has("vulnerabilityAnalysisResult")) {
                        result = dependency.getAsJsonObject().getAsJsonObject("vulnerabilityAnalysisResult");
                    }
                }
            }
            // The status map is copied into a TreeMap, so its keys serialize in sorted order and
            // the whole map compares as one string. Missing names no member of Lib.Parser, hence
            // NO_ELEMENTS_IN_DATABASE for CVE-2.
            assertEquals("{\"CVE-0\":\"SUCCESS\",\"CVE-1\":\"SUCCESS\",\"CVE-2\":\"NO_ELEMENTS_IN_DATABASE\",\"CVE-3\":\"SUCCESS\",\"CVE-4\":\"SUCCESS\"}",
                    String.valueOf(new Gson().toJsonTree(new java.util.TreeMap<>(new Gson().fromJson(
                            result.get("vulnerableElementsStatus"), java.util.Map.class)))), output);
            JsonObject found = result.getAsJsonObject("vulnerableElements");
            // CVE-1 names Safe, which the app never calls, so its list is empty even though its
            // status is SUCCESS.
            assertEquals(0, found.getAsJsonArray("CVE-1").size());
            // from the app's method (Main or the helper's Run) to the element: Parse, the property's accessor, the constructor
            String[] reached = {"CVE-0 Parse", "CVE-3 get_Count", "CVE-4 Parser"};
            for (String element : reached) {
                java.util.TreeMap<Integer, String> trace = new java.util.TreeMap<>(); // by order: 0 is the element
                found.getAsJsonArray(element.split(" ")[0]).get(0).getAsJsonObject().getAsJsonArray("vulnerabilityTraces").get(0)
                        .getAsJsonObject().getAsJsonArray("codeInvocations").forEach(c -> trace.put(c.getAsJsonObject().get("order").getAsInt(),
                        c.getAsJsonObject().get("scope").getAsString() + " " + c.getAsJsonObject().get("name").getAsString()));
                // The lowest order is the element itself in library (EXTENSION) scope, and the
                // highest must be an application method.
                assertEquals("EXTENSION " + element.split(" ")[1], trace.firstEntry().getValue());
                assertEquals("APPLICATION", trace.lastEntry().getValue().split(" ")[0], trace.toString());
            }
        } finally {
            server.stop(0);
        }
    }
}
