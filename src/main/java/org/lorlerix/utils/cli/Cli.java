package org.lorlerix.utils.cli;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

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

    private boolean errorInProcess;
    private List<String> errorLines = new ArrayList<>();

    /**
     * Runs the command in dir and returns the lines of its standard output, or null when it
     * could not start or exited with another status than 0; afterwards isErrorInProcess tells
     * which, and getErrorLines holds its error output.
     */
    public List<String> runCmd(String dir, String[] cmd) {
        errorInProcess = true;
        errorLines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(cmd).directory(new File(dir)).start();
            CompletableFuture<List<String>> errors = CompletableFuture.supplyAsync(
                    () -> IOUtils.readLines(process.getErrorStream(), StandardCharsets.UTF_8));
            List<String> lines = IOUtils.readLines(process.getInputStream(), StandardCharsets.UTF_8);
            errorInProcess = process.waitFor() != 0;
            errorLines = errors.join();
            return errorInProcess ? null : lines;
        } catch (IOException | UncheckedIOException | CompletionException e) {
            logger.debug("Cannot run {}: {}", String.join(" ", cmd), e.getMessage());
            errorInProcess = true;
            errorLines.add(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    public boolean isErrorInProcess() {
        return errorInProcess;
    }

    public List<String> getErrorLines() {
        return errorLines;
    }

    /**
     * True when the command ran and exited with 0; its output is not kept.
     */
    public boolean runCmdWithoutOutput(String dir, String[] cmd) {
        return runCmdPrintErrorOutput(dir, cmd);
    }

    /**
     * Runs a command line in dir through a script written to a temp file, so that its quoting
     * holds; the lines of its output, or null as with runCmd.
     */
    public List<String> copyCommandToScriptAndExecute(String commandLine, String dir) {
        File script = null;
        try {
            script = File.createTempFile("command", OsUtils.isWindows() ? ".bat" : ".sh");
            Files.write(script.toPath(), commandLine.getBytes(StandardCharsets.UTF_8));
            return runCmd(dir, OsUtils.isWindows() ? new String[] {"cmd", "/c", script.getPath()} : new String[] {"sh", script.getPath()});
        } catch (IOException e) {
            logger.debug("Cannot write a script for {}: {}", commandLine, e.getMessage());
            return null;
        } finally {
            if (script != null) {
                script.delete();
            }
        }
    }
}
