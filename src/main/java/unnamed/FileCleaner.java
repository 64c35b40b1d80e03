package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * File-system helpers shared by the runners and analyzers.
 */
public final class FileCleaner {

    private FileCleaner() {
    }

    /**
     * The folder external tools run in unless told otherwise: the current directory.
     */
    public static File defaultWorkingDirectory() {
        return new File(System.getProperty("user.dir"));
    }

    /** Deletes a file or a folder with all it holds; nothing when it does not exist. */
    public static void deleteRecursively(File file) {
        FileUtils.deleteQuietly(file);
    }

    public static void deleteDirectory(File dir) {
        deleteRecursively(dir);
    }

    public static void delete(File file) {
        deleteRecursively(file);
    }

    /** Empties a folder, keeping the folder itself. */
    public static void clean(File dir) {
        try {
            if (dir.isDirectory()) {
                FileUtils.cleanDirectory(dir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies a file or a folder to the given place. */
    public static void copy(File from, File to) {
        try {
            if (from.isDirectory()) {
                FileUtils.copyDirectory(from, to);
            } else {
                FileUtils.copyFile(from, to);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String readFile(File file) {
        return readString(file, StandardCharsets.UTF_8);
    }

    public static String readString(File file, Charset charset) {
        try {
            return new String(Files.readAllBytes(file.toPath()), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The system's temporary folder. */
    public static File tempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
