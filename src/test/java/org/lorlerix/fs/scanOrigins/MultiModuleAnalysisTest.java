/*
 * Builds small Maven, npm, Gradle and sbt project trees in a per-test temporary folder and checks
 * the setup file that multi-module analysis writes, with one "-appPath <artifact> -d <module
 * folder>" line per module. Most tests call Main.run with -analyzeMultiModule and compare the
 * file's lines. The first test then reads the same file back through -xPaths in
 * FSAConfigurationManager and checks the map it builds. One test calls EuaMultiModuleAnalyzer
 * directly: each component collects its bom files, then createAppPathsFile writes the lines.
 */
package org.lorlerix.fs.scanOrigins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.lorlerix.agent.Main;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.EuaMultiModuleAnalyzer;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.EuaMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.GradleMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.MavenMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.NpmMultiModuleComponent;
import org.lorlerix.agent.dependency.resolver.euaMultiModuleAnalyzer.SbtMultiModuleComponent;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.WssStringUtils;

class MultiModuleAnalysisTest {

    /**
     * JUnit injects a fresh temporary folder for each test and removes it afterwards, so trees
     * written by one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Resolves the path against dir and creates missing parent folders first, since
     * Files.writeString fails when they are absent.
     */
    private Path write(String path, String text) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Each module pom names 'parent' at version 1.0 as its parent and declares one dependency
     * 'lib' at version 9, but no version of its own. The expected artifacts, such as a-1.0.jar,
     * carry the parent's 1.0, and the packaging gives the extension.
     */
    private String pom(String artifactId, String packaging) {
        return "<project><parent><artifactId>parent</artifactId><version>1.0</version></parent><artifactId>" + artifactId
                + "</artifactId><packaging>" + packaging + "</packaging><dependencies><dependency><artifactId>lib</artifactId>"
                + "<version>9</version></dependency></dependencies></project>";
    }

    /**
     * A root aggregator (packaging pom), a jar module a, a war module b, and a copy of a's pom
     * under a/target/classes/META-INF/maven. Lines are expected only for a and b, so neither the
     * aggregator nor the copy under target yields one.
     */
    private void mavenTree() throws Exception {
        write("mvn/pom.xml", pom("parent", "pom"));
        write("mvn/a/pom.xml", pom("a", "jar"));
        write("mvn/b/pom.xml", pom("b", "war"));
        write("mvn/a/target/classes/META-INF/maven/g/a/pom.xml", pom("a", "jar"));
    }

    private String line(String app, String module) {
        return "-appPath " + dir.resolve(app) + " -d " + dir.resolve(module);
    }

    @Test
    void setupFilesOfMavenAndNpmTreesAreReadBackThroughXPaths() throws Exception {
        mavenTree();
        // A workspace root with two packages and one package under node_modules. Only api and web
        // are expected, api first, so the root and node_modules give no lines.
        write("npm/package.json", "{\"name\": \"root\", \"workspaces\": [\"packages/*\"]}");
        write("npm/packages/web/package.json", "{\"name\": \"web\"}");
        write("npm/packages/api/package.json", "{\"name\": \"api\"}");
        write("npm/node_modules/left-pad/package.json", "{\"name\": \"left-pad\"}");
        Path mavenSetup = dir.resolve("mvn-setup.txt");
        Path npmSetup = dir.resolve("npm-setup.txt");

        // The Maven run names no package manager and still finds the Maven modules; the npm run
        // must name npm through -analyzeMultiModulePackageManagers.
        assertEquals(StatusCode.SUCCESS, Main.run(new String[] {"-analyzeMultiModule", mavenSetup.toString(), "-d", dir.resolve("mvn").toString()}));
        assertEquals(StatusCode.SUCCESS, Main.run(new String[] {"-analyzeMultiModule", npmSetup.toString(), "-d", dir.resolve("npm").toString(),
                "-analyzeMultiModulePackageManagers", "npm"}));

        assertEquals(List.of(line("mvn/a/target/a-1.0.jar", "mvn/a"), line("mvn/b/target/b-1.0.war", "mvn/b")), Files.readAllLines(mavenSetup));
        assertEquals(List.of(line("npm/packages/api/package.json", "npm/packages/api"), line("npm/packages/web/package.json", "npm/packages/web")),
                Files.readAllLines(npmSetup));

        // Empty files are placed where the Maven app paths point before the setup is read back as
        // -xPaths input. The npm app paths are package.json files, which already exist.
        write("mvn/a/target/a-1.0.jar", "");
        write("mvn/b/target/b-1.0.war", "");
        FSAConfigurationManager config = new FSAConfigurationManager(new String[] {"-xPaths", mavenSetup.toString(), "-noConfig", "true",
                "-apiKey", "k", "-project", "p", "-enableImpactAnalysis", "true"});
        assertEquals(List.of(), config.getErrors());
        // Copied into a HashMap so the 'defaultKey' entry can be dropped from the copy, leaving
        // the two entries that come from the setup lines.
        Map<String, Set<String>> appPaths = new HashMap<>(config.getAppPathsToDependencyDirs());
        appPaths.remove("defaultKey");
        assertEquals(Map.of(dir.resolve("mvn/a/target/a-1.0.jar").toString(), Set.of(dir.resolve("mvn/a").toString()),
                dir.resolve("mvn/b/target/b-1.0.war").toString(), Set.of(dir.resolve("mvn/b").toString())), appPaths);
        assertTrue(config.getDependencyDirs().containsAll(List.of(dir.resolve("mvn/a").toString(), dir.resolve("mvn/b").toString())));

        FSAConfigurationManager npmConfig = new FSAConfigurationManager(new String[] {"-xPaths", npmSetup.toString(), "-noConfig", "true",
                "-apiKey", "k", "-project", "p", "-enableImpactAnalysis", "true"});
        assertEquals(List.of(), npmConfig.getErrors());
        // Three entries: the two npm app paths plus the 'defaultKey' entry that the Maven check
        // removes before comparing.
        assertEquals(3, npmConfig.getAppPathsToDependencyDirs().size());
    }

    @Test
    void modulesMatchingAnExclusionGlobAreLeftOut() throws Exception {
        mavenTree();
        Path setup = dir.resolve("setup.txt");
        assertEquals(StatusCode.SUCCESS, Main.run(new String[] {"-analyzeMultiModule", setup.toString(), "-d", dir.resolve("mvn").toString(),
                "-analyzeMultiModuleExclusions", "**/b"}));
        assertEquals(List.of(line("mvn/a/target/a-1.0.jar", "mvn/a")), Files.readAllLines(setup));
    }

    @Test
    void noBomFilesIsAClientFailureAndAnUnwritableFileAnError() throws Exception {
        // A folder whose only file is a readme holds no bom file, which ends in CLIENT_FAILURE.
        write("empty/readme.txt", "no modules");
        assertEquals(StatusCode.CLIENT_FAILURE, Main.run(new String[] {"-analyzeMultiModule", dir.resolve("s1.txt").toString(),
                "-d", dir.resolve("empty").toString()}));
        mavenTree();
        // Even with the Maven tree present, naming only the unknown manager 'ant' is also a
        // CLIENT_FAILURE.
        assertEquals(StatusCode.CLIENT_FAILURE, Main.run(new String[] {"-analyzeMultiModule", dir.resolve("s2.txt").toString(),
                "-d", dir.resolve("mvn").toString(), "-analyzeMultiModulePackageManagers", "ant"}));
        // an existing folder in place of the setup file: accepted with overrideExistingSetup, then not writable
        assertEquals(StatusCode.ERROR, Main.run(new String[] {"-analyzeMultiModule", dir.resolve("mvn/a").toString(),
                "-d", dir.resolve("mvn").toString(), "-overrideExistingSetup", "true"}));
    }

    @Test
    void eachComponentNamesItsModulesArtifactsAndSkipsAggregators() throws Exception {
        // Four build systems side by side. They are a root aggregator pom, a core pom whose
        // finalName core-app names the jar, an unparsable pom, a root Gradle script and a
        // Kotlin-script module svc with the war plugin at 3.1. There is also an sbt module whose
        // name 'My Tool', Scala 2.13.12 and version 0.2 give my-tool_2.13-0.2.jar, a pom copied
        // under tool/target, and an npm package ui.
        write("pom.xml", pom("parent", "pom"));
        write("core/pom.xml", "<project><artifactId>core</artifactId><version>2.0</version><build><finalName>core-app</finalName></build></project>");
        write("broken/pom.xml", "<project>");
        write("build.gradle", "subprojects { apply plugin: 'java' }");
        write("svc/build.gradle.kts", "plugins { war }\nversion = \"3.1\"\n");
        Files.createDirectories(dir.resolve("svc/src"));
        write("tool/build.sbt", "name := \"My Tool\"\nThisBuild / version := \"0.2\"\nscalaVersion := \"2.13.12\"\n");
        Files.createDirectories(dir.resolve("tool/src"));
        write("tool/target/scala-2.13/pom.xml", pom("copy", "jar"));
        write("ui/package.json", "{\"name\": \"ui\"}");
        write("ui/node_modules/x/package.json", "{\"name\": \"x\"}");

        EuaMultiModuleAnalyzer analyzer = new EuaMultiModuleAnalyzer(dir.resolve("setup.txt").toString(), dir.toString());
        // Each component, built with null, is handed to findBomFiles, which stores its bom files
        // in the analyzer. The Maven list holds three poms in path order (broken, core, root) and
        // not the copy under tool/target.
        List<EuaMultiModuleComponent> components = List.of(new MavenMultiModuleComponent(null), new GradleMultiModuleComponent(null),
                new SbtMultiModuleComponent(null), new NpmMultiModuleComponent(null));
        components.forEach(analyzer::findBomFiles);
        assertEquals(List.of(dir.resolve("broken/pom.xml").toString(), dir.resolve("core/pom.xml").toString(), dir.resolve("pom.xml").toString()),
                List.copyOf(analyzer.getBomFiles(components.get(0))));
        // With no exclusions four lines are written in path order; the broken pom, the root
        // aggregator and the root build.gradle give none.
        assertTrue(analyzer.createAppPathsFile(new String[0]));
        assertEquals(List.of(line("core/target/core-app.jar", "core"), line("svc/build/libs/svc-3.1.war", "svc"),
                line("tool/target/scala-2.13/my-tool_2.13-0.2.jar", "tool"), line("ui/package.json", "ui")),
                Files.readAllLines(dir.resolve("setup.txt")));

        // a glob matches either the module's folder or its bom file, relative to the analyzed folder
        assertTrue(analyzer.createAppPathsFile(WssStringUtils.convertGlobToRegex(new String[] {"core", "**/*.kts", "t*/**"})));
        assertEquals(List.of(line("ui/package.json", "ui")), Files.readAllLines(dir.resolve("setup.txt")));
    }

    @Test
    void theCommandLineStillTakesOneAppPath() {
        // Two -appPath/-d pairs on the command line are rejected with an error, while several
        // pairs from an -xPaths file are accepted as in the first test.
        FSAConfigurationManager config = new FSAConfigurationManager(new String[] {"-noConfig", "true", "-apiKey", "k", "-project", "p",
                "-enableImpactAnalysis", "true", "-appPath", "a.jar", "-d", "x", "-appPath", "b.jar", "-d", "y"});
        assertTrue(config.getErrors().contains("Effective Usage Analysis will not run if the command line parameter -appPath is specified more than once"));
    }
}
