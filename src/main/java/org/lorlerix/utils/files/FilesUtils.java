package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Helpers over the agent's files and folders.
 */
public class FilesUtils {

    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);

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

    /**
     * Moves a downloaded temporary file to targetPath, replacing a file already there, and returns
     * the moved file; when it can't be moved, the downloaded file is returned as it is.
     */
    public static File changeDownloadTemporaryName(File downloaded, String targetPath) {
        try {
            return Files.move(downloaded.toPath(), Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING).toFile();
        } catch (IOException e) {
            logger.warn("Could not rename {} to {}: {}", downloaded, targetPath, e.getMessage());
            return downloaded;
        }
    }
}
