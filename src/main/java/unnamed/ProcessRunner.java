package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public final class ProcessRunner {


    private ProcessBuilder processBuilder;
    public String output;

    /**
     * Execute a process with arguments
     * @param dir working directory of the process.
     *
     * @param command process arguments to be executed, the first argument should be the process
     *                executable
     */
    public ProcessRunner(final String dir, final String[] command) {
        final File dirFile = new File(dir);
        processBuilder = new ProcessBuilder(command).directory(dirFile);
        // stderr is merged into stdout so one reader drains both and the child cannot block on a
        // full pipe.
        processBuilder.redirectErrorStream(true);
    }

    /**
     * Execute the process.
     * @return the process return value.
     */
    public final int execute() {
        Process child;
        try {
            child = processBuilder.start();
            final InputStream processOut = child.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(processOut))) {
                // Lines are joined without separators, so output loses line breaks.
                String line = reader.readLine();
                StringBuilder result = new StringBuilder();
                while (line != null) {

                    result.append(line);
                    line = reader.readLine();
                }
                this.output = result.toString();
            }
            // Output is read to end of stream first; the wait then allows up to 60 seconds more.
            child.waitFor(60, TimeUnit.SECONDS);
            // exitValue throws if the process is still running, which surfaces as the
            // RuntimeException below.
            return child.exitValue();
        } catch (Exception e) {
            throw new RuntimeException("Failed executing process", e);
        }
    }
}
