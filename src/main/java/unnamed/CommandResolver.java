package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;

/**
 * Finds the commands and paths the analyzers run with: the first of two commands that runs, paths
 * relative to the working directory, canonical paths.
 */
public final class CommandResolver {
    private static String workingDirectory = System.getProperty("user.dir");

    private CommandResolver() {
    }

    public static void setWorkingDirectory(String dir) {
        if (dir != null) {
            workingDirectory = dir;
        }
    }

    /** The command when "<command> --version" runs, else the fallback. */
    public static String resolve(String command, String fallbackCommand) {
        try {
            Process p = new ProcessBuilder(command, "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0) {
                return command;
            }
            p.destroyForcibly();
        } catch (IOException e) {
            // not on the PATH
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return fallbackCommand;
    }

    /** A path relative to the working directory, made canonical. */
    public static String resolvePath(String path) {
        return resolveCanonicalPath(new File(workingDirectory, path));
    }

    public static String resolveCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String canonicalize(String path) {
        return resolveCanonicalPath(new File(path));
    }

    /** Whether both name the same file. */
    public static boolean pathMatches(File first, File second) {
        return resolveCanonicalPath(first).equals(resolveCanonicalPath(second));
    }

    public static <T> HashSet<T> createSet(int expectedSize) {
        return new HashSet<>(expectedSize);
    }

    /** The type that declares the name as seen from the given type; null when none does. */
    public static ARType lookupTypeOwner(ARType type, String name) {
        return ScopeLookup.find(type, name);
    }

    @SafeVarargs
    public static Collection<AbstractRepresentationNode> combine(Collection<? extends AbstractRepresentationNode>... parts) {
        List<AbstractRepresentationNode> all = new ArrayList<>();
        for (Collection<? extends AbstractRepresentationNode> part : parts) {
            all.addAll(part);
        }
        return all;
    }
}
