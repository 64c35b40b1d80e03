/*
 * Compiles one class into a folder whose path contains a space, then runs JdepsRunner on it and
 * expects the dot file to be written there.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdepsRunnerTest {
    @TempDir
    Path dir;

    @Test
    void pathsWithASpaceWriteTheDotFiles() throws Exception {
        // The space in "work dir" is the case under test.
        Path work = Files.createDirectories(dir.resolve("work dir"));
        Path source = Files.writeString(work.resolve("Main.java"), "package app; public class Main { Object o = new java.util.ArrayList<String>(); }");
        Path classes = work.resolve("classes");
        // The system compiler returns 0 on success; a failure here would leave no classes for
        // jdeps.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()));

        Path dots = work.resolve("dots");
        // The dot file is expected to be named after the class folder, classes.dot.
        JdepsRunner.run(classes.toString(), dots.toString(), false, classes.toFile());
        assertTrue(Files.exists(dots.resolve("classes.dot")));
    }
}
