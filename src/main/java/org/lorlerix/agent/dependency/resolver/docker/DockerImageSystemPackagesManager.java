/*
 * For each unpacked layer it is given, reads both package databases, turns accepted records into
 * DEBIAN or ALPINE dependencies, and adds them to one map that persists across calls. Each call
 * also appends a statistics entry for its layer to the image. One instance must therefore see
 * every layer of an image to merge them, and getSystemPackagesMap is meaningful once all layers
 * are scanned.
 */
package org.lorlerix.agent.dependency.resolver.docker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.statistics.CompletionStatus;
import org.lorlerix.statistics.StatisticsTypes.Docker.DockerEntityStatistics;
import org.lorlerix.utils.archive.ArchiveExtractor;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Collects the operating-system packages of an image, layer by layer, from the package databases
 * found in each unpacked layer: Debian's var/lib/dpkg/status (installed packages only) and
 * Alpine's lib/apk/db/installed. A package is kept once however many layers list it.
 */
public class DockerImageSystemPackagesManager {

    private static final Logger logger = LoggerFactory.getLogger(DockerImageSystemPackagesManager.class);
    private static final String DPKG_STATUS = "var/lib/dpkg/status";
    private static final String APK_INSTALLED = "lib/apk/db/installed";

    private final HashCalculator hashCalculator = new HashCalculator();
    private final Map<String, DependencyInfo> systemPackagesMap = new LinkedHashMap<>();

    public void scanDockerEntitySystemPackages(DockerImage dockerImage, File layerDir, ArchiveExtractor archiveExtractor, int layerNum) {
        // Labelled by the caller's number, e.g. "Layer #3".
        DockerEntityStatistics layerStatistics = new DockerEntityStatistics("Layer #" + layerNum);
        layerStatistics.startStatisticLog();
        // Counts records accepted in this layer, including packages already stored from earlier
        // layers, so the sum over layers can exceed the map's size.
        int found = 0;
        for (Map<String, String> record : readRecords(new File(layerDir, DPKG_STATUS))) {
            String status = record.getOrDefault("Status", "");
            // A status such as "install ok installed" is kept, while "deinstall ok config-files"
            // is not; a record without Status is skipped.
            if (record.containsKey("Package") && status.endsWith(" installed")) {
                // For example, bash, 5.1-2 and amd64 give bash_5.1-2_amd64.deb; a missing field
                // appears as "null".
                String fileName = record.get("Package") + "_" + record.get("Version") + "_" + record.get("Architecture") + ".deb";
                add(record.get("Package"), record.get("Version"), fileName, DependencyType.DEBIAN);
                found++;
            }
        }
        for (Map<String, String> record : readRecords(new File(layerDir, APK_INSTALLED))) {
            if (record.containsKey("P")) {
                // For example, P musl and V 1.2.3-r0 give musl-1.2.3-r0.apk.
                add(record.get("P"), record.get("V"), record.get("P") + "-" + record.get("V") + ".apk", DependencyType.ALPINE);
                found++;
            }
        }
        layerStatistics.setSystemPackages(found);
        layerStatistics.endStatisticLog(CompletionStatus.COMPLETED);
        dockerImage.getSubStatistics().add(layerStatistics);
    }

    public Map<String, DependencyInfo> getSystemPackagesMap() {
        return systemPackagesMap;
    }

    private void add(String name, String version, String fileName, DependencyType type) {
        DependencyInfo dependency = new DependencyInfo(null, name, version);
        dependency.setFilename(fileName);
        dependency.setDependencyType(type);
        String sha1 = hashCalculator.calculateSha1ByNameVersionAndType(name, version, type);
        dependency.setSha1(sha1);
        dependency.addChecksum(ChecksumType.SHA1, sha1);
        // Keyed as e.g. "DEBIAN:bash_5.1-2_amd64.deb". A later layer listing the same package
        // replaces the value but keeps the first insertion position.
        systemPackagesMap.put(type + ":" + fileName, dependency);
    }

    /**
     * The records of a package database: blocks of "Key: value" lines (or "K:value") parted by
     * blank lines; indented continuation lines are skipped. None when the file is absent.
     */
    private static List<Map<String, String>> readRecords(File file) {
        List<Map<String, String>> records = new ArrayList<>();
        if (!file.isFile()) {
            return records;
        }
        try {
            Map<String, String> record = new LinkedHashMap<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (line.trim().isEmpty()) {
                    // A blank line starts a fresh record, which joins the list only when its first
                    // key arrives, so runs of blank lines give no empty records.
                    record = new LinkedHashMap<>();
                } else if (colon > 0 && !Character.isWhitespace(line.charAt(0))) {
                    if (record.isEmpty()) {
                        records.add(record);
                    }
                    record.put(line.substring(0, colon), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException e) {
            // readAllLines fails before any line is parsed, so this layer's database then
            // contributes no records.
            logger.warn("Failed to read the package database {}: {}", file, e.getMessage());
        }
        return records;
    }
}
