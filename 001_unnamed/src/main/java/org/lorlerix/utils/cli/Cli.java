package org.lorlerix.utils.cli;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs external commands of the package managers and build tools.
 */
public class Cli {

    private static final Logger logger = LoggerFactory.getLogger(Cli.class);

    /**
     * The command line for this system: on Windows it goes through cmd /c.
     */
    public String[] getCommandParams(String... args) {
        List<String> params = new ArrayList<>();
        if (OsUtils.isWindows()) {
            params.add("cmd");
            params.add("/c");
        }
        for (String arg : args) {
            params.add(arg);
        }
        return params.toArray(new String[0]);
    }

    /**
     * True when the command ran and exited with 0; its error output is logged when
     * printCliErrors is on.
     */
    public boolean runCmdPrintErrorOutput(String dir, String[] cmd) {
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd).directory(new File(dir));
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            String errors = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
            int exitCode = process.waitFor();
            if (exitCode != 0 && CommandLineProcess.isIncludeErrorLines() && !errors.isEmpty()) {
                logger.error("{} failed: {}", String.join(" ", cmd), errors.trim());
            }
            return exitCode == 0;
        } catch (IOException e) {
            logger.debug("Cannot run {}: {}", String.join(" ", cmd), e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * True when the command ran and exited with 0; its output is not kept.
     */
    public boolean runCmdWithoutOutput(String dir, String[] cmd) {
        return runCmdPrintErrorOutput(dir, cmd);
    }

    /**
     * The lines the command printed, or null when it could not run or exited with an error.
     */
    public List<String> runCmd(String dir, String[] cmd) {
        try {
            Process process = new ProcessBuilder(cmd).directory(new File(dir)).redirectErrorStream(true).start();
            List<String> lines = IOUtils.readLines(process.getInputStream(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? lines : null;
        } catch (IOException e) {
            logger.debug("Cannot run {}: {}", String.join(" ", cmd), e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
