package org.lorlerix.utils.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Temp folders of the agent.
 */
public class FilesUtils {

    private static final Logger logger = LoggerFactory.getLogger(FilesUtils.class);

    /**
     * Creates, if missing, the folder folderName (with a random suffix when unique is true) under
     * the system temp folder and returns its path, or null when it can't be created.
     */
    public String createTmpFolder(boolean unique, String folderName) {
        String name = unique ? folderName + "_" + UUID.randomUUID() : folderName;
        Path folder = Paths.get(System.getProperty("java.io.tmpdir"), name);
        try {
            return Files.createDirectories(folder).toString();
        } catch (IOException e) {
            logger.warn("Could not create the temp folder {}: {}", folder, e.getMessage());
            return null;
        }
    }
}
