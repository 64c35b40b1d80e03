/*
 * Compiles a tiny library, lib.Parser with a trimming parse and a pass-through safe, plus small
 * applications that call it, using the system Java compiler. It packs them as jar, war and ear
 * files and runs ArchiveReflectionAnalyzer on them against a server list naming vulnerable methods
 * as 'Class:method'. The analyze helpers return the global result, with traces per library SHA-1,
 * and a status per SHA-1 and vulnerability. One test runs the whole program in a child JVM over an
 * -xPaths setup of two modules, with a vendor stub supplying the vulnerability data. The last
 * tests check ArchiveExtractor on tar and tar.gz archives and the jdeps runner with
 * DependencyScanner.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.DependencyInfoFactory;
import org.lorlerix.agent.Main;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;
import org.lorlerix.stubs.server.VendorServer;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

class ArchiveReflectionAnalyzerTest {
    /**
     * Two public static methods: parse is the one the tests mark vulnerable, and safe is the one
     * an application can call without a trace. The second library build replaces trim with strip,
     * so its bytes and SHA-1 differ.
     */
    private static final String PARSER = "package lib; public class Parser { public static String parse(String s) { return s.trim(); }"
            + " public static String safe(String s) { return s; } }";

    @TempDir
    Path dir;

    /** Compiles one class (for Java 11, which WALA 1.5.9 reads) into a jar; entries may go under a prefix. */
    private File jar(String name, String prefix, String className, String source, File classPath) throws Exception {
        // Source goes to src-<name> and classes to classes-<name>, so several jars built in one
        // test stay apart.
        Path src = dir.resolve("src-" + name).resolve(className.replace('.', '/') + ".java");
        Path out = dir.resolve("classes-" + name);
        Files.createDirectories(src.getParent());
        Files.createDirectories(out);
        Files.writeString(src, source);
        // Without a class path the compiler gets '.', which serves the library since it needs no
        // other class.
        List<String> args = Arrays.asList("--release", "11", "-d", out.toString(), "-cp", classPath == null ? "." : classPath.getPath(), src.toString());
        // Null streams leave compiler messages on the console; exit code 0 means the class
        // compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        File jar = dir.resolve(name).toFile();
        // The jar holds only the one compiled class, under the prefix, and has no manifest.
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar))) {
            j.putNextEntry(new JarEntry(prefix + className.replace('.', '/') + ".class"));
            j.write(Files.readAllBytes(out.resolve(className.replace('.', '/') + ".class")));
        }
        return jar;
    }

    private File lib() throws Exception {
        return jar("lib.jar", "", "lib.Parser", PARSER, null);
    }

    private File app(String name, String call, File lib) throws Exception {
        // The application prints lib.Parser.<call>(a[0]) and is compiled against the library jar.
        return jar(name, "", "app.Main", "package app; public class Main { public static void main(String[] a) { System.out.println(lib.Parser."
                + call + "(a[0])); } }", lib);
    }

    /** Runs the analyzer the way the start does, for the server elements given. */
    private Map.Entry<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> analyze(File app, File lib, String... elements) {
        // Call-graph analysis is the level most tests use; the reflection test also asks for
        // ReflectionAnalysis.
        return analyze(AnalysisLevel.CallGraphAnalysis, app, lib, elements);
    }

    private Map.Entry<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> analyze(AnalysisLevel level, File app, File lib, String... elements) {
        // The single dependency has the fixed SHA-1 'libsha1', the key of every lookup below, and
        // points at the compiled library jar.
        DependencyInfo dependency = new DependencyInfo("lib", "lib.jar", "1");
        dependency.setSha1("libsha1");
        dependency.setSystemPath(lib.getPath());
        AnalysisVulnerabilityElements server = new AnalysisVulnerabilityElements();
        AnalysisLibVulnerableElement element = new AnalysisLibVulnerableElement("libsha1", "lib.jar");
        element.setVulnerability("CVE-1");
        // One vulnerable element per requested name, all under vulnerability CVE-1 of that
        // library.
        Arrays.stream(elements).forEach(e -> element.addElement(new VulnerableElement(1, 2, e)));
        server.getSha1ToElements().put("libsha1", new java.util.HashSet<>(Collections.singleton(element)));
        // The analyzer's working files go to a 'work' folder inside the temporary folder.
        AnalysisConfig config = new AnalysisConfig(dir.resolve("work").toString());
        config.analysisLevel = level;
        ArchiveReflectionAnalyzer analyzer = new ArchiveReflectionAnalyzer(config, new ConsoleProgressReporter());
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> result = analyzer.analyze(Collections.singleton(dependency),
                app.getPath(), server, new ArchiveCallback(), Collections.singleton(dependency), new Utils());
        // first is the global result with traces per library SHA-1; second is the status of each
        // vulnerability per SHA-1.
        return Map.entry(result.first, result.second);
    }

    @Test
    void appCallingParseGetsATraceToIt() throws Exception {
        File lib = lib();
        GlobalVulnerabilityAnalysisResult result = analyze(app("app.jar", "parse", lib), lib, "lib.Parser:parse").getKey();
        Collection<AnalysisVulnerableElement> found = result.getVulnerableElements().get("libsha1");
        List<String> trace = found.iterator().next().getVulnerableTraces().iterator().next().getCodeInvocations().stream()
                .map(AnalysisCodeInvocation::getName).collect(Collectors.toList());
        // Trace entries are method names with JVM descriptors, from the entry point main down to
        // parse.
        assertEquals(Arrays.asList("app.Main.main([Ljava/lang/String;)V", "lib.Parser.parse(Ljava/lang/String;)Ljava/lang/String;"), trace);
    }

    @Test
    void appCallingOnlySafeGetsNoTrace() throws Exception {
        File lib = lib();
        GlobalVulnerabilityAnalysisResult result = analyze(app("safe.jar", "safe", lib), lib, "lib.Parser:parse").getKey();
        // No trace for the library: its key is either absent or mapped to an empty collection, and
        // getOrDefault covers both.
        assertTrue(result.getVulnerableElements().getOrDefault("libsha1", Collections.emptyList()).isEmpty());
    }

    @Test
    void reflectiveCallIsFoundByTheReflectionPass() throws Exception {
        File lib = lib();
        File app = jar("refl.jar", "", "app.Main", "package app; public class Main { public static void main(String[] a) throws Exception {"
                + " lib.Parser.class.getMethod(\"parse\", String.class).invoke(null, a[0]); } }", lib);
        // A call made through getMethod and invoke leaves no trace under plain call-graph
        // analysis.
        assertTrue(analyze(app, lib, "lib.Parser:parse").getKey().getVulnerableElements().getOrDefault("libsha1", Collections.emptyList()).isEmpty());
        List<String> trace = analyze(AnalysisLevel.ReflectionAnalysis, app, lib, "lib.Parser:parse").getKey().getVulnerableElements().get("libsha1")
                .iterator().next().getVulnerableTraces().iterator().next().getCodeInvocations().stream()
                .map(AnalysisCodeInvocation::getName).collect(Collectors.toList());
        // The reflection pass names classes only, app.Main then lib.Parser, without methods or
        // descriptors.
        assertEquals(Arrays.asList("app.Main", "lib.Parser"), trace);
    }

    @Test
    void elementOfAClassNotInTheLibraryHasNoElementsInDatabase() throws Exception {
        File lib = lib();
        Map<String, Map<String, Status>> statuses = analyze(app("app.jar", "parse", lib), lib, "lib.Missing:parse").getValue();
        // lib.Missing is not in the library, so CVE-1 gets NO_ELEMENTS_IN_DATABASE rather than an
        // empty result.
        assertEquals(Status.NO_ELEMENTS_IN_DATABASE, statuses.get("libsha1").get("CVE-1"));
    }

    @Test
    void warClassesAreAnalysedFromWebInf() throws Exception {
        File lib = lib();
        // The WEB-INF/classes/ prefix gives the war layout the application's classes are read
        // from.
        File war = jar("app.war", "WEB-INF/classes/", "app.Main", "package app; public class Main { public static void main(String[] a) {"
                + " lib.Parser.parse(a[0]); } }", lib);
        assertFalse(analyze(war, lib, "lib.Parser:parse").getKey().getVulnerableElements().get("libsha1").isEmpty());
    }

    @Test
    void earBundlingItsLibraryGetsOneTraceEndingInTheLibrary() throws Exception {
        File lib = lib();
        File war = jar("app.war", "WEB-INF/classes/", "app.Main", "package app; public class Main { public static void main(String[] a) {"
                + " lib.Parser.parse(a[0]); } }", lib);
        File ear = dir.resolve("app.ear").toFile();
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(ear))) {
            j.putNextEntry(new JarEntry("app.war"));
            j.write(Files.readAllBytes(war.toPath()));
            // the usual layout: the library bundled under the name of the dependency's file
            j.putNextEntry(new JarEntry("lib/lib.jar"));
            j.write(Files.readAllBytes(lib.toPath()));
        }
        // The library is both bundled in the ear and given as the dependency, yet exactly one
        // trace is expected. Its caller is in APPLICATION scope and parse is in EXTENSION scope.
        AnalysisVulnerableElement found = analyze(ear, lib, "lib.Parser:parse").getKey().getVulnerableElements().get("libsha1")
                .iterator().next();
        assertEquals(1, found.getVulnerableTraces().size());
        List<String> trace = found.getVulnerableTraces().iterator().next().getCodeInvocations().stream()
                .map(c -> c.getScope() + " " + c.getName()).collect(Collectors.toList());
        assertEquals(Arrays.asList("APPLICATION app.Main.main([Ljava/lang/String;)V",
                "EXTENSION lib.Parser.parse(Ljava/lang/String;)Ljava/lang/String;"), trace);
    }

    /**
     * From the start, run in the folder of the modules with no -d: m1 (calling parse, with lib.jar) and m2 (calling only
     * safe, with a second build lib-2.jar and a copy of lib.jar) are each analysed with the libraries of their own folder.
     */
    @Test
    void eachApplicationOfAnXPathsFileIsAnalysedWithTheLibrariesOfItsOwnFolder() throws Exception {
        File lib = lib();
        // lib-2.jar is a second build of the same class with a different SHA-1.
        File lib2 = jar("lib-2.jar", "", "lib.Parser", PARSER.replace("s.trim()", "s.strip()"), null);
        Path tree = dir.resolve("tree");
        Map<String, File> files = Map.of("m1/target/m1.jar", app("m1.jar", "parse", lib), "m1/lib/lib.jar", lib,
                "m2/target/m2.jar", app("m2.jar", "safe", lib), "m2/lib/lib-2.jar", lib2, "m2/lib/lib.jar", lib);
        for (Map.Entry<String, File> file : files.entrySet()) {
            Files.createDirectories(tree.resolve(file.getKey()).getParent());
            Files.copy(file.getValue().toPath(), tree.resolve(file.getKey()));
        }
        // Setup lines use paths relative to tree, the child process's working folder.
        Files.writeString(tree.resolve("setup.txt"), "-appPath m1/target/m1.jar -d m1\n-appPath m2/target/m2.jar -d m2\n");
        String cve = "[{\"name\": \"CVE-1\", \"elements\": [\"lib.Parser:parse\"]}]";
        DependencyInfoFactory factory = new DependencyInfoFactory();
        // The vendor data maps both library SHA-1s, computed from the jars built under dir, to
        // CVE-1 with the element lib.Parser:parse.
        HttpServer vendor = VendorServer.start(0, Files.writeString(dir.resolve("data.json"), "{\"" + factory.createDependencyInfo(dir.toFile(),
                "lib.jar").getSha1() + "\": " + cve + ", \"" + factory.createDependencyInfo(dir.toFile(), "lib-2.jar").getSha1() + "\": " + cve + "}"));
        try {
            String url = "http://127.0.0.1:" + vendor.getAddress().getPort();
            // The child JVM reuses this test's class path and runs Main in the tree folder.
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), Main.class.getName(), "-noConfig", "true", "-apiKey", "key", "-product", "shop",
                    "-project", "modules", "-xPaths", "setup.txt", "-enableImpactAnalysis", "true", "-wss.url", url + VendorServer.PATH)
                    .directory(tree.toFile()).redirectErrorStream(true).start();
            // Standard error is merged into standard output and read to the end before waitFor, so
            // the child never stalls on a full pipe.
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(0, process.waitFor(), output);
            assertFalse(output.contains("Effective usage analysis of"), output); // no issue, such as EUA170 (no dependencies)
            Map<String, List<JsonObject>> sent = new HashMap<>();
            try (InputStream in = new URL(url + VendorServer.PROJECTS_PATH).openStream()) {
                // Dependencies of the first stored project are grouped by file name, each with its
                // vulnerability analysis result.
                new Gson().fromJson(new String(in.readAllBytes()), JsonArray.class).get(0).getAsJsonObject().getAsJsonObject("project")
                        .getAsJsonArray("dependencies").forEach(d -> sent.computeIfAbsent(d.getAsJsonObject().get("filename").getAsString(),
                                k -> new ArrayList<>()).add(d.getAsJsonObject().getAsJsonObject("vulnerabilityAnalysisResult")));
            }
            // The two lib.jar copies in m1 and m2 give one reported dependency, and its single
            // CVE-1 trace comes from m1, which calls parse.
            assertEquals(1, sent.get("lib.jar").size());
            assertEquals(1, sent.get("lib.jar").get(0).getAsJsonObject("vulnerableElements").getAsJsonArray("CVE-1").size(), output);
            // lib-2.jar is used only by m2, which calls safe, so the analysis succeeds with no
            // elements found.
            JsonObject second = sent.get("lib-2.jar").get(0);
            assertEquals("SUCCESS", second.getAsJsonObject("vulnerableElementsStatus").get("CVE-1").getAsString());
            assertEquals(0, second.getAsJsonObject("vulnerableElements").getAsJsonArray("CVE-1").size());
        } finally {
            // The vendor stub is stopped even when an assertion fails.
            vendor.stop(0);
        }
    }

    @Test
    void tarGzEntriesAreExtractedInsideTheTarget() throws Exception {
        File tgz = dir.resolve("a.tar.gz").toFile();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgz)))) {
            // One 2-byte entry x/A.class in a gzipped tar.
            TarArchiveEntry entry = new TarArchiveEntry("x/A.class");
            entry.setSize(2);
            tar.putArchiveEntry(entry);
            tar.write(new byte[] {1, 2});
            tar.closeArchiveEntry();
        }
        // The filter accepts every entry; the returned path is the folder the entries were
        // extracted into.
        Path out = ArchiveExtractor.extractMatching(tgz.getPath(), p -> true, dir.resolve("out"));
        assertEquals(2, Files.size(out.resolve("x/A.class")));
    }

    @Test
    void tarEntriesAreSelectedAndRecordedByTheirNamesInTheArchive() throws Exception {
        File tarFile = dir.resolve("a.tar").toFile();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(tarFile))) {
            // Two entries, of which the filter below accepts only x/A.class by its name in the
            // archive.
            for (String name : Arrays.asList("x/A.class", "x/B.class")) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                entry.setSize(2);
                tar.putArchiveEntry(entry);
                tar.write(new byte[] {1, 2});
                tar.closeArchiveEntry();
            }
        }
        Path out = ArchiveExtractor.extractMatchingAndRecord(tarFile.getPath(), "x/A.class"::equals, dir.resolve("out"));
        assertTrue(Files.isRegularFile(out.resolve("x/A.class")));
        assertFalse(Files.exists(out.resolve("x/B.class")));
        // The recorded name is x.A: the entry name with the slash turned into a dot and the .class
        // suffix dropped, read through a static getter after the call.
        assertTrue(ArchiveExtractor.getExtractedFiles().contains("x.A"), ArchiveExtractor.getExtractedFiles().toString());
    }

    @Test
    void aTemporaryExtractionLiesInTheReturnedFolder() throws Exception {
        // The library jar is extracted into a new folder under tmp, and the returned folder holds
        // lib/Parser.class.
        Path out = ArchiveExtractor.extractToTempDir(lib().getPath(), dir.resolve("tmp"));
        assertTrue(Files.isRegularFile(out.resolve("lib/Parser.class")), out.toString());
    }

    @Test
    void jdepsWritesTheEntryMapAndAFailingCommandFails() throws Exception {
        File lib = lib();
        File app = app("app.jar", "parse", lib);
        Path dots = dir.resolve("dots");
        // jdeps output for the library, analysed with the application, goes to dots.
        JdepsRunner.run(lib.getPath(), dots.toString(), false, app);
        // Scanning the dot files maps each module to class names, with the library path given its
        // SHA-1. The application's entry lists app.Main and the library's entry is empty.
        Map<SourceModule, Set<String>> entries = DependencyScanner.scanDirectory(dots.toString(), new DotGraphCache(),
                Collections.singletonMap(lib.toPath(), "libsha1"));
        Map<String, Set<String>> byModule = entries.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getFileName(), Map.Entry::getValue));
        assertEquals(Collections.singleton("app.Main"), byModule.get("app.jar"));
        assertTrue(byModule.get("lib.jar").isEmpty());

        // A runner on the same folder, given the option --no-such-option, which jdeps does not
        // know, fails with a RuntimeException.
        PairHandler failing = new BaseJdepsRunner(dots.toFile(), LoggerQueueSingleton.getInstance());
        assertThrows(RuntimeException.class, () -> failing.handle("--no-such-option", lib.getPath()));
    }
}
