/*
 * Runs the bundled DotsExporter.py in a child python3 process on a temp application that imports a
 * small library with one unparsable module, then reads the dot graphs it wrote back through
 * DependencyScanner.scanDirectory. The test checks three things: the exporter reports the syntax
 * error and still exits 0, the scanned modules tie app.py and the library's core.py to their
 * folders, and the module map was written to work/data/imports.json beside the dots folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bundled DotsExporter: the import graphs it writes are those DependencyScanner reads, and the
 * module map lies where the AR parser is pointed.
 */
class DotsExporterTest {
    @TempDir
    Path dir;

    @Test
    void theImportGraphNamesTheApplicationsEntriesAndTheLibrary() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("site/vulnlib"));
        Files.write(lib.resolve("__init__.py"), new byte[0]);
        Files.write(lib.resolve("core.py"), "import vulnlib.util\n".getBytes());
        // Deliberately invalid Python: the exporter must name this file with SyntaxError in its
        // output and still finish with exit code 0.
        Files.write(lib.resolve("util.py"), "def f(:\n".getBytes());
        Path app = Files.createDirectories(dir.resolve("app"));
        Files.write(app.resolve("app.py"), "from vulnlib.core import bad\n".getBytes());
        // Maps the top-level module name vulnlib to the library folder; the same mapping must show
        // up in imports.json afterwards.
        Path sitePackages = Files.write(dir.resolve("site_packages.json"), ("{\"vulnlib\": \"" + lib + "\"}").getBytes());
        Path dots = dir.resolve("work/dots");

        // Arguments are -d the application folder, -e the dots output folder and -s the module
        // map; stderr is merged so the assertion message shows everything the script printed.
        Process exporter = new ProcessBuilder("python3",
                Paths.get("src/main/resources/sources/imprecise_analysis/DotsExporter.py").toString(),
                "-d", app.toString(), "-e", dots.toString(), "-s", sitePackages.toString()).redirectErrorStream(true).start();
        String output = new String(exporter.getInputStream().readAllBytes());
        assertEquals(0, exporter.waitFor(), output);
        assertTrue(output.contains("util.py: SyntaxError"), output);

        // The scanner gets a SHA-1 keyed by the library folder; the assertions below only look at
        // the module whose path equals that folder.
        Map<Path, String> sha1s = new HashMap<>();
        sha1s.put(lib, "abc");
        Map<SourceModule, Set<String>> modules = DependencyScanner.scanDirectory(dots.toString(), new DotGraphCache(), sha1s);
        Map<String, Set<String>> entries = new HashMap<>();
        // Re-keys the result by file name so the application's module can be looked up as "app".
        modules.forEach((module, names) -> entries.put(module.getFileName(), names));
        assertEquals(Collections.singleton("app/app.py"), entries.get("app"));
        assertTrue(modules.keySet().stream().anyMatch(m -> m.getPath().equals(lib) && m.getNames().contains("vulnlib/core.py")));
        // The exporter writes its data folder as a sibling of the dots folder, both under work.
        assertTrue(Files.readString(dir.resolve("work/data/imports.json")).contains("\"vulnlib\": \"" + lib + "\""));
    }
}
