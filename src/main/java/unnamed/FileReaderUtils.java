/*
 * Reads all of a file's bytes and decodes them as UTF-8, passing any I/O failure to the caller as
 * IOException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a whole text file.
 */
public final class FileReaderUtils {

    private FileReaderUtils() {
    }

    public static String readFileContent(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
