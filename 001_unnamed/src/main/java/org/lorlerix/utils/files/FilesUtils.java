package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Helpers over the agent's files and folders.
 */
public class FilesUtils {

    /**
     * A new folder of the given kind (e.g. TempFolders.UNIQUE_GO_IMPORTS_PARSER_FOLDER) under the
     * system temp folder; unless keep is set, it is deleted when the program ends.
     */
    public String createTmpFolder(boolean keep, String folderKind) {
        try {
            File folder = Files.createTempDirectory(folderKind).toFile();
            if (!keep) {
                Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(folder)));
            }
            return folder.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
