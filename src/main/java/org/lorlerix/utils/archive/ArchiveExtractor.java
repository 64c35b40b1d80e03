package org.lorlerix.utils.archive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Unpacks the tar and gzip files of Docker images. The archive patterns of the agent's settings
 * choose the archives of a file scan; the image files given here are always unpacked whole.
 */
public class ArchiveExtractor {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveExtractor.class);

    public ArchiveExtractor(String[] archiveIncludes, String[] archiveExcludes, String[] includes) {
    }

    /**
     * Extracts the folders and regular files of the tar into destDir; links, and entries that
     * would land outside destDir, are left out. False when the tar can't be read or written out.
     */
    public boolean unTar(String destDir, String tarFile) {
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(tarFile))))) {
            Files.createDirectories(dest);
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest) || !(entry.isDirectory() || entry.isFile())) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            logger.warn("Failed to extract '{}': {}", tarFile, e.getMessage());
            return false;
        }
    }

    /**
     * Writes the unzipped content of gzFile to destFile; false when gzFile is not gzip.
     */
    public boolean gunzipIt(String gzFile, String destFile) {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(Paths.get(gzFile)))) {
            Files.copy(in, Paths.get(destFile), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            logger.warn("Failed to unzip '{}': {}", gzFile, e.getMessage());
            return false;
        }
    }
}
