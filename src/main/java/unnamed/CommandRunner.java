/*
 * Base for runners that execute a prefix plus command text as an external process and return its
 * stdout. execute configures a ProcessExecutor, starts it, captures stdout into a buffer and stderr
 * into a log buffer. It throws CommandFailedException on a nonzero exit and wraps any other
 * failure in a RuntimeException. Subclasses fix the prefix and working directory through the
 * constructors.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import lombok.SneakyThrows;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.io.output.TeeOutputStream;

public abstract class CommandRunner {

    /**
     * Prepended to every command; package-visible so PrefixedCommandRunner can replace it per
     * call.
     */
    String prefix = null;

    public File workingDirectory = FileCleaner.defaultWorkingDirectory();

    protected CommandRunner(String prefix) {
        this.prefix = prefix;
    }

    protected CommandRunner(String prefix, File workingDirectory) {
        this.prefix = prefix;
        this.workingDirectory = workingDirectory;
    }

    protected CommandRunner() { }

    /**
     * Executes a command and returns its output from stdout.
     */
    @SneakyThrows
    protected final String execute(String command) {
        // For example, prefix "nm" and command "--extern-only a.o" give "nm --extern-only a.o".
        String commandStr = String.format("%s %s", prefix, command);
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            ProcessExecutor executor = new ProcessExecutor();
            executor.processBuilder.directory(workingDirectory);
            // The text is split on single spaces, so an argument cannot itself contain a space.
            // Consecutive spaces produce empty tokens, which quoteArguments turns into a pair of
            // double quotes on Windows.
            executor.processBuilder.command(ProcessExecutor.quoteArguments(Arrays.asList(commandStr.split(" "))));
            // readOutput is about to be set to true, which requires a PumpStreamHandler; this
            // throws otherwise.
            ProcessExecutor.validateStreamHandler(executor.streamHandler, true);
            executor.readOutput = true;
            executor.logAction = LogActions.NOOP;
            // The buffer becomes the handler's error-stream slot and stderr is no longer merged
            // into stdout, so stderr lands here and later serves as the failure output.
            executor.setOutputStream(outputStream);
            // Listeners get beforeStart before the command is checked and the process started.
            executor.listeners.beforeStart(executor);

            if (executor.processBuilder.command().isEmpty()) {
                throw new IllegalStateException("Command has not been set.");
            }
            ProcessExecutor.validateStreamHandler(executor.streamHandler, executor.readOutput);
            executor.applyEnvironment();
            executor.logAction.log(ProcessExecutor.LOG, "Executing " + executor.describe());
            Process process = executor.start();
            executor.logAction.log(ProcessExecutor.LOG, "Started {}", process);

            CommandSpec spec = new CommandSpec(new ArrayList<>(executor.processBuilder.command()),
                    executor.processBuilder.directory(), new LinkedHashMap<>(executor.environment), null);

            // When reading output, capture stdout in a buffer while still forwarding it to the configured stream
            StreamHandler streamHandler = executor.streamHandler;
            ByteArrayOutputStream capturedOutput = null;
            // Always true on this path, since readOutput was set just above.
            if (executor.readOutput) {
                PumpStreamHandler psh = (PumpStreamHandler) executor.streamHandler;
                capturedOutput = new ByteArrayOutputStream();
                OutputStream target = capturedOutput;
                OutputStream configuredOutput = psh.outputStream;
                // The constructor of ProcessExecutor sets stdout to NullOutputStream, so here only
                // the capture buffer receives stdout; a real configured stream would get a copy
                // through the tee.
                if (configuredOutput != null && !(configuredOutput instanceof NullOutputStream)) {
                    target = new TeeOutputStream(configuredOutput, target);
                }
                streamHandler = new PumpStreamHandler(target, psh.errorStream, psh.inputStream);
            }

            ProcessResult result = executor.attach(process, spec, streamHandler, capturedOutput).getResult();
            // Stdout is decoded as UTF-8.
            String returnString = result.getOutput().decode("UTF-8");
            String internalLog = outputStream.toString("UTF-8");
            int exitCode = result.exitValue;
            // Any nonzero exit is a failure; callers such as GccCfgDumper inspect exitCode to
            // tolerate specific codes.
            if (exitCode != 0) {
                throw new CommandFailedException(commandStr, exitCode, internalLog);
            }

            return returnString;

        } catch (CommandFailedException cfe) {
            // Rethrown unchanged so the generic catch below does not wrap it and hide the exit
            // code.
            throw cfe;
        } catch (Exception e) {
            // Start errors, I/O errors and stream-handler misconfiguration all end up here,
            // wrapped with the full command text.
            throw new RuntimeException(String.format("Executor failed for command %s", commandStr), e);
        }
    }
}
