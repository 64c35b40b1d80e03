package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs the JDK's jdeps to write class-level dependency graphs (dot files): a one-off run over the
 * application, or batches of classes into a folder of its own (the reflection pass).
 */
public class JdepsRunner {
    public static String jdepsCommand = "jdeps";
    private final SymlinkClasspathRunner runner;

    public JdepsRunner() {
        this.runner = null;
    }

    public JdepsRunner(File dotDir, LoggerQueueSingleton logger) {
        this.runner = new SymlinkClasspathRunner(dotDir, logger);
    }

    /** Length of the command before the class names are appended. */
    public int commandLength(String classPath) {
        return runner.getCommandLength(classPath);
    }

    public void prepareJdeps(String classPath, List<String> classes) {
        runner.runJdeps(classPath, classes);
    }

    public File getDir() {
        return runner.getDir();
    }

    /** Writes the dot graphs of the application and, recursively, of its class path into dotDir. */
    public static void run(String classPath, String dotDir, boolean writeDot, File application) {
        File dir = new File(dotDir);
        dir.mkdirs();
        LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
        PairHandler runners = new FallbackJdepsRunner(Arrays.asList(new SymlinkClasspathRunner(dir, logger),
                new BaseJdepsRunner(dir, logger)), logger, writeDot);
        try {
            runners.handle(application.getCanonicalPath(), classPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
