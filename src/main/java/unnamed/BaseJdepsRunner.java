/*
 * Runs jdeps as a child process for a set of files against a class path, writing dot output into
 * dir. handle takes the options from buildCommand, whose class path passes through the overridable
 * resolveClasspath. It then appends the files and runs the command from the JVM's working
 * directory, and a non-zero exit becomes a RuntimeException with the process output.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class BaseJdepsRunner implements PairHandler {
    protected File dir;
    protected LoggerQueueSingleton logger;

    public BaseJdepsRunner(final File dir, final LoggerQueueSingleton logger) {
        this.dir = dir;
        this.logger = logger;
    }

    @Override
    public final void handle(final String files, final String classpath) {
        try {
            final List<String> commandLine = buildCommand(classpath);
            // The whole files string becomes one final argument.
            commandLine.add(files);
            final String runDir = System.getProperty("user.dir");
            final ProcessRunner processRunner = new ProcessRunner(runDir, commandLine.toArray(new String[0]));
            if (processRunner.execute() != 0) {
                throw new RuntimeException("jdeps failed: " + processRunner.output);
            }
        } catch (Exception ex) {
            // A cause that is an IOException whose text contains "error=2" is also logged as
            // EUA145 before the exception is rethrown.
            if (ex.getCause() instanceof IOException && ex.getCause().toString().contains("error=2")) {
                logger.error(MessageCode.EUA145, "", "");
            }
            throw ex;
        }
    }

    public File getDir() {
        return dir;
    }

    protected String resolveClasspath(String classpath) {
        return classpath;
    }

    final String buildArguments(final String classpath, final Collection<String> files) {
        return buildCommandPrefix(classpath) + String.join(" ", files);
    }

    /**
     * The command up to the files, with the resolved class path.
     */
    protected final String buildCommandPrefix(final String classpath) {
        return String.join(" ", buildCommand(classpath)) + " ";
    }

    /**
     * The arguments of the command up to the files, each path one argument even if it holds a space.
     */
    protected final List<String> buildCommand(final String classpath) {
        try {
            // The list is a mutable copy because handle appends to it and a list from
            // Arrays.asList is fixed-size.
            return new ArrayList<>(Arrays.asList(JdepsRunner.jdepsCommand, "-cp", resolveClasspath(classpath), "-recursive", "-dotoutput", dir.getCanonicalPath(), "-verbose:class"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to the erased type parameter lets any Throwable be thrown undeclared; the return
     * type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }
}
