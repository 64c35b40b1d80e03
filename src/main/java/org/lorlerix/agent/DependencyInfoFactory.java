/*
 * Builds the DependencyInfo of one file under a folder. The file name serves as both artifactId
 * and filename, and the record gets the absolute path and the SHA-1, stored as sha1 and as a
 * checksum. A hashing failure is logged instead of thrown.
 */
package org.lorlerix.agent;

import java.io.File;
import java.io.IOException;

import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Makes the dependency record of a local file: its name, path and SHA-1.
 */
public class DependencyInfoFactory {

    private static final Logger logger = LoggerFactory.getLogger(DependencyInfoFactory.class);

    private final HashCalculator hashCalculator = new HashCalculator();

    public DependencyInfo createDependencyInfo(File parentDir, String fileName) {
        File file = new File(parentDir, fileName);
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setArtifactId(fileName);
        dependencyInfo.setFilename(fileName);
        dependencyInfo.setSystemPath(file.getAbsolutePath());
        // On IOException the record is still returned without a sha1; Main.scanFolderFiles then
        // drops it, because it keeps only records with a non-null sha1.
        try {
            String sha1 = hashCalculator.calculateSHA1(file);
            dependencyInfo.setSha1(sha1);
            dependencyInfo.addChecksum(ChecksumType.SHA1, sha1);
        } catch (IOException e) {
            logger.warn("Failed calculating sha1 of {}: {}", file, e.getMessage());
        }
        return dependencyInfo;
    }
}
