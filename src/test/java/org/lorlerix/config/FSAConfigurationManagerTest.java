/*
 * Tests how FSAConfigurationManager builds its settings from the command line, a config file read
 * from disk or a URL, environment variables and a Java map, and which errors it reports. Each test
 * constructs a manager and checks getErrors, the typed getters, the raw properties map and derived
 * values such as the scan folders and the app-path map. configFile writes the same agent.config
 * each time, so a later call replaces what an earlier manager was given. A few tests check
 * Main.run and derived flags as well.
 */
package org.lorlerix.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The test JVM has WssProp_apiKey=env-key and WssProp_projectName=env-project in its environment
 * (set in the pom).
 */
class FSAConfigurationManagerTest {

    @TempDir
    Path dir;

    /**
     * Overwrites dir/agent.config with the given text and returns its path.
     */
    private String configFile(String text) throws Exception {
        Path file = dir.resolve("agent.config");
        Files.writeString(file, text);
        return file.toString();
    }

    /**
     * Varargs helper that builds a String[] inline.
     */
    private static String[] args(String... args) {
        return args;
    }

    @Test
    void configFileAndCommandLineAreMergedWithTheCommandLineWinning() throws Exception {
        // The file has a comment line, a lower-case apikey key, an includes value continued onto a
        // second line with a backslash, and a d value.
        String file = configFile("# comment\napikey=file-key\nprojectName=demo\narchiveExtractionDepth=4\n"
                + "includes=**/*.jar \\\n  **/*.dll\nd=from-file\n");
        // The command line gives -d with a space after the comma and an apiKey that competes with
        // the file's.
        FSAConfigurationManager config = new FSAConfigurationManager(args("-c", file, "-d", "scan1, scan2", "-apiKey", "cli-key"));

        assertEquals(List.of(), config.getErrors());
        // The command-line key wins over the file's apikey.
        assertEquals("cli-key", config.getPropertyAsString("apiKey"));
        assertEquals("demo", config.getPropertyAsString("projectName"));
        assertEquals(4, config.getPropertyAsInteger("archiveExtractionDepth"));
        // The continued line joins the includes value, which is then split on whitespace into two
        // patterns.
        assertArrayEquals(new String[] {"**/*.jar", "**/*.dll"}, (String[]) config.getPropertiesMap().get("includes"));
        // The command-line -d replaces the file's d; the value is split on commas and trimmed.
        assertEquals(List.of("scan1", "scan2"), config.getDependencyDirs());
        // The path of the file that was read is stored under lorlerixConfiguration.
        assertEquals(file, config.getPropertiesMap().get("lorlerixConfiguration"));
        // followSymbolicLinks is given nowhere but is still listed among the default keys.
        assertTrue(config.getDefaultKeys().contains("followSymbolicLinks"));
    }

    @Test
    void settingsComeFromTheEnvironmentWithEnvConfig() {
        // With no config file and envConfig true, the values come from the WssProp_ environment
        // variables named in the class comment.
        FSAConfigurationManager config = new FSAConfigurationManager(args("-envConfig", "true", "-d", dir.toString()));
        assertEquals(List.of(), config.getErrors());
        assertEquals("env-key", config.getPropertyAsString("apiKey"));
        assertEquals("env-project", config.getPropertyAsString("projectName"));
    }

    @Test
    void configFileIsReadFromAUrl() throws Exception {
        // Only /agent.config has a handler; a request for any other path gets HttpServer's default
        // 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "apiKey=url-key\nprojectName=from-url\n".getBytes(StandardCharsets.UTF_8);
        server.createContext("/agent.config", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/agent.config";
            FSAConfigurationManager config = new FSAConfigurationManager(args("-c", url, "-d", "."));
            assertEquals(List.of(), config.getErrors());
            assertEquals("from-url", config.getPropertyAsString("projectName"));

            // The replace turns the URL into .../missing.config, which the server does not serve,
            // and the first error quotes that URL.
            FSAConfigurationManager missing = new FSAConfigurationManager(args("-c", url.replace("agent", "missing")));
            assertEquals("ConfigFileError: Failed to find file " + url.replace("agent", "missing"), missing.getErrors().get(0));
        } finally {
            // The finally block stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void mistakesAreReportedAndTheStartEndsWithAnError() {
        // With no api key, exactly one error is reported, naming the required parameters.
        FSAConfigurationManager noKey = new FSAConfigurationManager(args("-noConfig", "true", "-project", "p", "-d", "."));
        assertEquals(1, noKey.getErrors().size());
        assertTrue(noKey.getErrors().get(0).startsWith("The following parameters are required"));

        FSAConfigurationManager badUrl = new FSAConfigurationManager(
                args("-noConfig", "true", "-apiKey", "k", "-project", "p", "-wss.url", "ftp:/nowhere"));
        assertEquals(List.of("Invalid service URL (wss.url): ftp:/nowhere"), badUrl.getErrors());

        // Main.run returns ERROR for a start with no settings instead of exiting the JVM.
        assertEquals(org.lorlerix.utils.StatusCode.ERROR, org.lorlerix.agent.Main.run(args("-noConfig", "true")));
    }

    @Test
    void textValuesAreConvertedToTheirTypes() throws Exception {
        // TRUE in upper case reads as true, while yes reads as false; keepTempFolders becomes a
        // trimmed list.
        String file = configFile("apiKey=k\nprojectName=p\nenableImpactAnalysis=TRUE\nprojectPerFolder=yes\n"
                + "keepTempFolders=a, b\n");
        FSAConfigurationManager config = new FSAConfigurationManager(args("-c", file, "-d", "."));
        assertTrue(config.getPropertyAsBoolean("enableImpactAnalysis"));
        assertFalse(config.getPropertyAsBoolean("projectPerFolder"));
        assertEquals(List.of("a", "b"), config.getPropertiesMap().get("keepTempFolders"));

        // The map form takes Boolean values as they are; it is wrapped in a HashMap, which unlike
        // Map.of can be changed.
        FSAConfigurationManager typed = new FSAConfigurationManager(new HashMap<>(Map.of("apiKey", "k", "projectName", "p",
                "d", ".", "enableImpactAnalysis", true, "projectPerFolder", false)));
        assertTrue(typed.getPropertyAsBoolean("enableImpactAnalysis"));
        assertFalse(typed.getPropertyAsBoolean("projectPerFolder"));
    }

    @Test
    void scanDirsDefaultToTheCurrentFolderAndComeFromDWithoutDuplicates() throws Exception {
        String file = configFile("apiKey=k\nprojectName=p\n");
        // With no d in the file or on the command line, the scan folder is ".".
        assertEquals(List.of("."), new FSAConfigurationManager(args("-c", file)).getDependencyDirs());

        Path xPaths = dir.resolve("paths.txt");
        // The xPaths file holds one line of arguments: an app path and its own -d list.
        Files.writeString(xPaths, "-appPath app.jar -d libs, more\n");
        String withD = configFile("apiKey=k\nprojectName=p\nd= scan , libs\nxPaths=" + xPaths
                + "\nenableImpactAnalysis=true\neuaRefactored=true\n");
        FSAConfigurationManager config = new FSAConfigurationManager(args("-c", withD));
        assertEquals(List.of(), config.getErrors());
        // The file's d " scan , libs" is trimmed to scan and libs, and the xPaths line adds more,
        // with the repeated libs kept once: scan, libs, more.
        assertEquals(List.of("scan", "libs", "more"), config.getDependencyDirs());
        // The app path maps to the folders of its xPaths line, while defaultKey maps to the file's
        // own d folders.
        assertEquals(Map.of("app.jar", Set.of("libs", "more"), "defaultKey", Set.of("scan", "libs")),
                config.getAppPathsToDependencyDirs());
    }

    @Test
    void appPathMapComesFromTheArgumentsAndIsCheckedForImpactAnalysis() throws Exception {
        // -appPath has to name an existing file here, so an empty one is created.
        Path jar = Files.createFile(dir.resolve("app.jar"));
        String file = configFile("apiKey=k\nprojectName=p\nenableImpactAnalysis=true\n");
        FSAConfigurationManager config = new FSAConfigurationManager(args("-c", file, "-appPath", jar.toString(), "-d", "a,b"));
        assertEquals(List.of(), config.getErrors());
        // The app path and defaultKey both map to the -d folders a and b.
        assertEquals(Map.of(jar.toString(), Set.of("a", "b"), "defaultKey", Set.of("a", "b")), config.getAppPathsToDependencyDirs());

        FSAConfigurationManager noAppPath = new FSAConfigurationManager(args("-c", file, "-d", "a"));
        // Impact analysis is enabled but -appPath is missing, which gives exactly this one error.
        assertEquals(List.of("Effective Usage Analysis will not run if the command line parameters -appPath and -d are not specified"),
                noAppPath.getErrors());

        Files.createFile(dir.resolve("notes.txt"));
        FSAConfigurationManager wrongKind = new FSAConfigurationManager(
                args("-c", file, "-appPath", dir.resolve("notes.txt").toString(), "-d", "a"));
        // notes.txt exists but is expected to be rejected, with an error ending in its file name.
        assertTrue(wrongKind.getErrors().get(0).endsWith("specifies a path to a valid file: notes.txt"));

        // Giving -appPath twice is reported among the errors.
        FSAConfigurationManager twice = new FSAConfigurationManager(args("-c", file, "-appPath", "x", "-d", "a", "-appPath", "y", "-d", "b"));
        assertTrue(twice.getErrors().contains(
                "Effective Usage Analysis will not run if the command line parameter -appPath is specified more than once"));
    }

    @Test
    void configFileRulesAndDerivedFlags() throws Exception {
        // Two conflicting pairs, projectName with projectToken and scanImages with scanContainers,
        // give two errors in this order.
        FSAConfigurationManager both = new FSAConfigurationManager(args("-c", configFile("apiKey=k\nprojectName=p\nprojectToken=t\n"
                + "docker.scanImages=true\ndocker.scanContainers=true\nfailErrorLevel=ALL\n")));
        assertEquals(List.of("Please choose just one of either projectName or projectToken (and not both)",
                "Please use either 'docker.scanImages' or 'docker.scanContainers' (not both)"), both.getErrors());

        FSAConfigurationManager derived = new FSAConfigurationManager(args("-c", configFile(
                "apiKey=k\nprojectName=p\nresolveAllDependencies=false\ngradle.resolveDependencies=true\ndependenciesOnly=true\n")));
        // resolveAllDependencies=false turns off maven.resolveDependencies, which the file never
        // sets.
        assertFalse(derived.getPropertyAsBoolean("maven.resolveDependencies"));
        // An explicit gradle.resolveDependencies=true stays on despite
        // resolveAllDependencies=false.
        assertTrue(derived.getPropertyAsBoolean("gradle.resolveDependencies"));
        // dependenciesOnly=true sets ignoreSourceFiles.
        assertTrue(derived.getPropertyAsBoolean("ignoreSourceFiles"));
    }

    @Test
    void keyFileWinsOverTheKeySettingAndAProxyPortMayBeANumber() throws Exception {
        Path keyFile = dir.resolve("key.txt");
        // The key file has two lines, and only the first becomes the api key.
        Files.writeString(keyFile, "file-key\nsecond line");
        FSAConfigurationManager config = new FSAConfigurationManager(args("-c", configFile("apiKey=k\napiKeyFile=" + keyFile
                + "\nuserKeyFile=http://127.0.0.1:1/none\nprojectName=p\nproxy.host=127.0.0.1\nproxy.port=1\n")));
        assertEquals("file-key", config.getPropertyAsString("apiKey"));
        // Nothing listens on port 1, so the user key file fails; this is the only error, so a
        // numeric proxy.port raises none.
        assertEquals(List.of("Failed to find file http://127.0.0.1:1/none"), config.getErrors());
    }

    @Test
    void multiModuleExclusionsBecomeRegularExpressions() throws Exception {
        // No api key or project is given and the setup file is never created, yet no error is
        // expected in this mode.
        FSAConfigurationManager config = new FSAConfigurationManager(args("-analyzeMultiModule", dir.resolve("setup.txt").toString(),
                "-d", dir.toString(), "-analyzeMultiModuleExclusions", "**/test/*,a?.jar"));
        assertEquals(List.of(), config.getErrors());
        assertTrue(config.isSetUpMultiModuleFile());
        assertArrayEquals(new String[] {".*test/[^/]*", "a[^/]\\.jar"}, config.getAnalyzeMultiModuleExclusions());
    }

    @Test
    void multiModuleSetupFromAPropertiesMap() {
        // The map form with only analyzeMultiModule and d also sets up the multi-module file
        // without errors.
        FSAConfigurationManager config = new FSAConfigurationManager(new HashMap<>(Map.of(
                "analyzeMultiModule", dir.resolve("setup.txt").toString(), "d", dir.toString())));
        assertEquals(List.of(), config.getErrors());
        assertTrue(config.isSetUpMultiModuleFile());
    }
}
