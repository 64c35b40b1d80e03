package org.lorlerix.utils.files;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's temp folders, and the ones the keepTempFolders setting saves from deletion.
 */
public final class TempFolders {

    public static final String UNIQUE_GO_IMPORTS_PARSER_FOLDER = "go-imports-parser";

    private static final TempFolders INSTANCE = new TempFolders();

    private List<String> foldersToSaveFromDeletion = new ArrayList<>();

    private TempFolders() {
    }

    public static TempFolders getInstance() {
        return INSTANCE;
    }

    public void setFoldersToSaveFromDeletion(List<String> foldersToSaveFromDeletion) {
        this.foldersToSaveFromDeletion = foldersToSaveFromDeletion;
    }

    /**
     * The folder, under the system temp folder, that downloaded dependency files are saved in.
     */
    public static final String UNIQUE_DOWNLOAD_RESOURCES_FOLDER = "lorlerix-download-resources";

    /**
     * The folder, under the system temp folder, that Artifactory Docker images are downloaded to.
     */
    public static final String UNIQUE_ARTIFACTORY_DOCKER_TEMP_FOLDER = "lorlerix-artifactory-docker";
}
