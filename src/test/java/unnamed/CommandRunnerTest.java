/*
 * Runs real processes through the command helpers inside a temporary directory.
 * PrefixedCommandRunner is set up through public fields (prefix and working directory) and must
 * return stdout alone on success, or throw CommandFailedException with the exit code and stderr.
 * ProcessRunner must report the exit code and join the output lines. The last test compiles a C
 * file, reads its control-flow dump and lists the symbols of the hello.o that this step leaves
 * behind.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandRunnerTest {

    @TempDir
    Path dir;

    private PrefixedCommandRunner shellIn(Path workingDirectory) {
        PrefixedCommandRunner runner = new PrefixedCommandRunner();
        runner.commandPrefix = "sh";
        runner.workingDirectory = workingDirectory.toFile();
        return runner;
    }

    @Test
    void returnsStdoutOnlyAndFailsWithExitCodeAndStderr() throws Exception {
        Files.writeString(dir.resolve("both.sh"), "echo \"out $1\"\necho \"err $1\" >&2\nexit $2\n");

        // With prefix sh this runs both.sh with $1=a and $2=0, so only "out a" plus newline comes
        // back and the stderr line is left out.
        assertEquals("out a\n", shellIn(dir).run("both.sh", "a 0"));

        // With "b 3" the script exits 3, so the exception carries 3 and the stderr line "err b",
        // not stdout.
        CommandFailedException failure = assertThrows(CommandFailedException.class, () -> shellIn(dir).run("both.sh", "b 3"));
        assertEquals(3, failure.exitCode);
        assertEquals("err b\n", failure.output);
    }

    @Test
    void aMissingProgramIsWrappedWithTheCommand() {
        PrefixedCommandRunner runner = new PrefixedCommandRunner();
        runner.commandPrefix = "no-such-program-here";
        // The message must hold the prefix, the program and the arguments joined by spaces.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> runner.run("x", "y"));
        assertTrue(failure.getMessage().contains("no-such-program-here x y"), failure.getMessage());
    }

    @Test
    void processRunnerJoinsTheLinesOfStdoutAndStderr() {
        ProcessRunner runner = new ProcessRunner(dir.toString(), new String[] {"sh", "-c", "echo one; echo two >&2; exit 4"});
        // The stdout line comes first and the stderr line second, joined with no separator and no
        // newlines, giving "onetwo".
        assertEquals(4, runner.execute());
        assertEquals("onetwo", runner.output);
    }

    @Test
    void dumpsTheCfgOfACFileAndListsTheSymbolsOfItsObjectFile() throws Exception {
        Files.writeString(dir.resolve("hello.c"),
                "#include <stdio.h>\nint g(int x) { return x + 1; }\nint main(void) { printf(\"%d\\n\", g(1)); return 0; }\n");
        GccCfgDumper gcc = new GccCfgDumper();
        gcc.workingDirectory = dir.toFile();

        File cfg = gcc.dumpCfg("hello.c");
        String dump = Files.readString(cfg.toPath());
        assertTrue(dump.contains(";; Function main") && dump.contains(";; Function g"), dump);
        assertTrue(dump.contains("[hello.c:3"), dump);

        SymbolLister nm = new SymbolLister(dir.toString());
        nm.readSymbols("hello.o");
        assertTrue(nm.externalSymbols.contains("printf"), nm.externalSymbols.toString());
        // printf is called but not defined, so it is external, while the defined set is exactly g
        // and main.
        assertEquals(java.util.Set.of("g", "main"), nm.definedSymbols);

        // A missing object file makes the listing command fail, and its output names the file.
        CommandFailedException missing = assertThrows(CommandFailedException.class, () -> nm.readSymbols("missing.o"));
        assertTrue(missing.output.contains("missing.o"), missing.output);
    }
}
