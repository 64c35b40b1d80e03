/*
 * Runs Main in-process in offline mode over a scan folder and reads back the request it writes, to
 * check which library files get reported. Two byte-identical jars sit in libs and zcopy, another
 * jar sits under a folder matched by the excludes pattern, and a Java source sits in src. Only one
 * dependency is expected, and it must carry the libs path, so the test relies on which of the two
 * identical files the scan keeps.
 */
package org.lorlerix.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.StatusCode;

class ScanFolderFilesTest {

    @TempDir
    Path dir;

    @Test
    void libraryFilesOfTheScanFolderAreSentOnceWithTheirSha1AndPath() throws Exception {
        Path scan = dir.resolve("scan");
        Files.createDirectories(scan.resolve("libs"));
        Files.createDirectories(scan.resolve("zcopy"));
        Files.createDirectories(scan.resolve("src"));
        Files.createDirectories(scan.resolve("skip"));
        Files.writeString(scan.resolve("libs/lib.jar"), "library");
        Files.writeString(scan.resolve("zcopy/lib.jar"), "library");
        Files.writeString(scan.resolve("skip/other.jar"), "other");
        Files.writeString(scan.resolve("src/App.java"), "class App {}");
        Path request = dir.resolve("request.json");

        // The -offline flag and -offline.requestFile make the run write the update request to
        // request.json, which is then parsed, instead of sending it to the given URL.
        assertEquals(StatusCode.SUCCESS, Main.run(new String[] {"-noConfig", "true", "-apiKey", "key", "-product", "shop",
                "-project", "demo", "-d", scan.toString(), "-wss.url", "http://127.0.0.1:9/agent", "-excludes", "**/skip/**",
                "-offline", "true", "-offline.requestFile", request.toString()}));

        // The request is read back with the same UpdateInventoryRequest type the agent serialises,
        // and only the first project's dependencies are checked.
        List<DependencyInfo> sent = new Gson().fromJson(Files.readString(request), UpdateInventoryRequest.class)
                .getProjects().get(0).getDependencies().stream().collect(Collectors.toList());
        assertEquals(1, sent.size());
        DependencyInfo lib = sent.get(0);
        // The expected SHA-1 comes from DependencyInfoFactory over the same folder and name, so
        // the assertion follows whatever hash that factory computes rather than a fixed value.
        assertEquals(new DependencyInfoFactory().createDependencyInfo(scan.resolve("libs").toFile(), "lib.jar").getSha1(), lib.getSha1());
        assertEquals("lib.jar", lib.getArtifactId());
        assertEquals(scan.resolve("libs/lib.jar").toString(), lib.getSystemPath());
    }
}
