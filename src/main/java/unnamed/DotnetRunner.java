/*
 * Runs "dotnet run" with extra arguments in a given directory and returns stdout and stderr as one
 * string. Null arguments are dropped at construction. run builds the command, and runProcess
 * starts it, reads all output and waits up to 60 seconds. A nonzero exit or an I/O error becomes a
 * RuntimeException.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class DotnetRunner {
    private String workingDirectory;
    public TargetFramework framework;
    public String[] arguments;

    public DotnetRunner(String workingDirectory, TargetFramework framework,
                        String... arguments) {
        // Null filtering also happens in the delegated constructor.
        this(workingDirectory, Arrays.stream(arguments).filter(Objects::nonNull).toArray(String[]::new));
        this.framework = framework;
    }

    public DotnetRunner(String workingDirectory, String... arguments) {
        this.workingDirectory = workingDirectory;
        this.arguments = Arrays.stream(arguments).filter(Objects::nonNull).toArray(String[]::new);
    }

    public final String run() {
        return this.runProcess(
                concatArrays(new String[]{"dotnet", "run"}, arguments)
        );
    }

    public static String[] concatArrays(String[] a, String[] b) {
        // Only the first two elements of a are copied, so a must hold at least two; run passes
        // exactly {dotnet, run}. For example, b = {--project, x} gives {dotnet, run, --project,
        // x}.
        String[] result = new String[2 + b.length];
        System.arraycopy(a, 0, result, 0, 2);
        System.arraycopy(b, 0, result, 2, b.length);
        return result;
    }

    public final String runProcess(String[] command) {
        ProcessBuilder pb = new ProcessBuilder(command)
                .directory(new File(workingDirectory));

        // Merging stderr into stdout lets one reader drain both, so the child cannot block on an
        // unread stderr pipe.
        pb.redirectErrorStream(true);

        StringBuilder output = new StringBuilder();
        try {
            Process process = pb.start();


            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {

                String line = reader.readLine();
                while (line != null) {
                    // Lines are joined without separators, so output "a" then "b" becomes "ab".
                    output.append(line);
                    line = reader.readLine();
                }
            } catch (IOException e) {
                process.destroy();
                throw e;
            }

            // The read loop has already reached end of stream; the return value of waitFor is not
            // checked.
            process.waitFor(60, TimeUnit.SECONDS);
            // A nonzero exit is raised with the collected output as its message and converted into
            // a RuntimeException below.
            if (process.exitValue() != 0) throw new IOException(output.toString());
        } catch (InterruptedException | IOException e) {
            // Only the cause's message is kept in the new exception; the cause itself is not
            // chained.
            throw new RuntimeException(String.format("Failed executing command %s in path %s due to %s",
                    String.join(" ", command), workingDirectory, e.getMessage()));
        }
        return output.toString();
    }
}
