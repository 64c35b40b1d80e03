/*
 * Runs gcc on one source file with its control-flow-graph dump option pointed at a fresh temp file
 * and returns that file. Exit code 1 is tolerated when the dump is non-empty.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public final class GccCfgDumper extends CommandRunner {
    public GccCfgDumper() {
        super("gcc");
    }


    // Executes gcc's cfg dumper on filePath and generate a temporary file
    // containing the dump
    public final File dumpCfg(final String filePath) {
        // The temp file exists, empty, before gcc runs, so existence alone does not prove a dump
        // was written; hence the length check below.
        final File cfgFile = createDumpFile();
        try {
            // The command becomes "gcc -c -fdump-tree-cfg-lineno=<abs path> <filePath>"; execute
            // splits on spaces, so paths containing spaces break the argument list.
            execute("-c -fdump-tree-cfg-lineno=" + cfgFile.getAbsolutePath() + " " + filePath);
        } catch (CommandFailedException e) {
            //an exit code of 1 is tolerated as long as a non-empty dump was written
            if (e.exitCode == 1 && cfgFile.exists() && cfgFile.length() != 0) {

            } else {
                // Any other failure propagates, and the temp file is deleted.
                cfgFile.delete();
                throw e;
            }
        }

        return cfgFile;
    }

    //Creates a temporary file within the system's temp directory.
    private static File createDumpFile() {
        File dumpFile;
        try {
            // Created in the directory named by java.io.tmpdir with a unique name.
            dumpFile = File.createTempFile("gcc_cfg_dump", ".cfg");
        } catch (final IOException e) {
            throw new RuntimeException("Couldn't generate a temp filepath while dumping gcc's cfg", e);
        }
        return dumpFile;
    }
}
