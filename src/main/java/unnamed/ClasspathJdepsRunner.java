/*
 * Replaces the class path given to jdeps with one directory wildcard: resolveClasspath has the
 * subclass hook createClasspathDir build a directory from the class path, then returns its
 * canonical path plus the separator and "*". The inherited buildCommand calls resolveClasspath, so
 * every command built here, whether by runJdeps or getCommandLength, creates that directory first.
 * runJdeps then adds each file and runs jdeps from the working directory.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public abstract class ClasspathJdepsRunner extends BaseJdepsRunner {
    public ClasspathJdepsRunner(final File dir, final LoggerQueueSingleton logger) {
        super(dir, logger);
    }

    protected abstract File createClasspathDir(String classPath);

    @Override
    protected final String resolveClasspath(String classpath) {
        try {
            final File dir = createClasspathDir(classpath);
            return String.format("%s%s*", dir.getCanonicalPath(), File.separator);
        } catch (Exception ex) {
            throw new RuntimeException("Couldn't create directory with dependencies", ex);
        }
    }

    public final void runJdeps(final String classpath, final Collection<String> files) {
        try {
            final List<String> commandLine = buildCommand(classpath);
            // Each file becomes a separate argument, unlike handle, which appends one string.
            commandLine.addAll(files);
            final String runDir = System.getProperty("user.dir");
            final ProcessRunner processRunner = new ProcessRunner(runDir, commandLine.toArray(new String[0]));
            if (processRunner.execute() != 0) {
                throw new RuntimeException("jdeps failed: " + processRunner.output);
            }
        } catch (Exception ex) {
            // A jdeps that cannot be started (error=2) gets the extra logged code; the exception is
            // rethrown either way.
            if (ex.getCause() instanceof IOException && ex.getCause().toString().contains("error=2")) {
                logger.error(MessageCode.EUA145, "", "");
            }
            throw ex;
        }
    }

    /**
     * Length of the fixed part of the command, before any file names are appended.
     */
    public final int getCommandLength(final String classpath) {
        // The count includes the trailing space, and computing it builds the class path directory
        // as a side effect.
        return this.buildCommandPrefix(classpath).length();
    }
}
