/*
 * Finds Go dependencies listed in a vndr vendor.conf file and turns each usable line into a
 * DependencyInfo. collectDependencies can first run 'vndr init', then needs vendor.conf in the
 * root folder and reads it line by line through parseVendorConf and parseSingleLine: the first
 * token becomes the artifact and the second the commit. preStepInit and preStepPostInit prepare a
 * folder before scanning. preStepInit puts aside a vendor.conf that has no vendor folder and runs
 * init, and preStepPostInit then runs plain vndr. getDependenciesFile and parse let callers find
 * and read the file on their own, and recommendationHandler turns on Go resolving when it sees a
 * vendor.conf path.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.TimeUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The prefix matches the go.* keys that recommendationHandler writes into the params map.
 */
@EnableRecommendation(prefix = "go")
public class GoDependencyManagerVNDR extends GoDependencyManagerAbstract {

    private final Logger logger = LoggerFactory.getLogger(GoDependencyManagerVNDR.class);

    /* --- Constructors --- */

    public GoDependencyManagerVNDR(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime,boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    /**
     * Sets no flags here, so the flags keep whatever the superclass no-arg constructor gives them.
     */
    public GoDependencyManagerVNDR() {
    }

    /* --- Abstract Methods --- */

    @Override
    public String[] getBomPattern() {
        // The glob matches any file whose name ends in vendor.conf at any depth, so
        // "a/b/myvendor.conf" matches too.
        return new String[]{"**/*vendor.conf"};
    }

    @Override
    public List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        logger.debug("collecting dependencies using 'vndr'");

        String[] commandArgs = null;
        Boolean commandStatus = null;
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        // Reset on each call so permission from an earlier run never carries over; it turns true
        // only when init succeeds below.
        allowDeleteNewFile = false;

        // run 'vndr init' in case the parameter was set to TRUE
        // delete file after flows complete with success
        if (collectDependenciesAtRuntime) {
            commandArgs = cli.getCommandParams(GoDependencyManagerType.VNDR.getType(), "init");
            commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
            allowDeleteNewFile = commandStatus;

            if (!commandStatus) {
                logger.warn("Can't run 'vndr init' command, output might be outdated. Run the command manually.");
                // If the handler returns, flow goes on to the file check, so an older vendor.conf
                // left in the folder may still be read.
                failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed",logger, "preStep", isImpactAnalysisEnabled);

            }
        }
        // verify file
        File vndrConf = new File(rootDirectory + fileSeparator + "vendor.conf");

        // isFile is false both for a missing path and for a folder named vendor.conf.
        if (!(vndrConf.isFile())) {
            throw new Exception("Cannot find vendor.conf file.  Please make sure 'vndr' is installed and make sure 'go.collectDependenciesAtRuntime' is set to true or run 'vndr init' command");
        }

        // IOExceptions from reading are not caught here and leave this method, unlike in parse.
        dependencyInfos.addAll(parseVendorConf(vndrConf));
        return dependencyInfos;
    }

    /**
     * Parses a single vendor.conf into a list of DependencyInfo
     */
    private List<DependencyInfo> parseVendorConf(File vendorConf) throws IOException {
        logger.debug("GoDependencyManager VNDR - parseVendorConf - START - {}", vendorConf.getPath());

        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        // try-with-resources closes the reader on every path; the catch rethrows
        // FileNotFoundException unchanged, and other IOExceptions also propagate.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(vendorConf))) {
            String currLine;
            while ((currLine = bufferedReader.readLine()) != null) {
                // get the parsed information from the single line
                DependencyInfo dependencyInfo = parseSingleLine(currLine);
                // Blank, comment and malformed lines yield null and are skipped, so the list can
                // be shorter than the line count.
                if (dependencyInfo != null) {
                    dependencyInfos.add(dependencyInfo);
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        }
        logger.debug("GoDependencyManager VNDR - parseVendorConf - END - {}",
                dependencyInfos.size());
        return dependencyInfos;
    }


    /**
     * Parses a single line from vendor.conf into DependencyInfo
     */
    private DependencyInfo parseSingleLine(String currLine) {
        // in case of error, dependency is not created, and null is returned
        try {
            // Checked before whitespace is collapsed, so a line joined only by a tab, like
            // "pkg<TAB>abc123", has no space and is dropped, as is an empty line.
            if (!currLine.contains(" ")) {
                return null;
            }
            DependencyInfo dependencyInfo = new DependencyInfo();
            // Runs of whitespace collapse to one space and the ends are trimmed, e.g. "
            // github.com/x/y   abc123 " becomes "github.com/x/y abc123".
            currLine = currLine.replaceAll("\\s+", " ").trim();
            // ignore comments
            if (currLine.startsWith("#")) {
                return null;
            }
            String[] split = currLine.split(" ");
            // A line whose only space was at its edge, like " pkg", trims to one token and is
            // dropped here.
            if (split.length < 2) {
                return null;
            }

            // Only the first two tokens are used; any later ones, such as a repository URL or a
            // trailing comment, are ignored.
            String name = split[0];
            dependencyInfo.setGroupId(getGroupId(name));
            dependencyInfo.setArtifactId(name);
            dependencyInfo.setCommit(split[1]);
            dependencyInfo.setDependencyType(DependencyType.GO);
            // Any exception from the setters or setSha1 is caught below, so it drops only this
            // line and not the whole file.
            setSha1(dependencyInfo);
            return dependencyInfo;
        } catch (Exception e) {
            logger.debug("Unable to parse line {}, {}", currLine, e.getMessage());
            return null;
        }
    }

    @Override
    public boolean isImprovedResolving() {
        return true;
    }

    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager VNDR - preStepInit - START - {}", directory);
        boolean commandStatus = false;
        // Reset so that a value from an earlier call cannot allow deleting files this call did not
        // create.
        allowDeleteNewFile = false;

        File vendorDir = new File(directory + fileSeparator + "vendor");
        File vendorConf = new File(directory + fileSeparator + "vendor.conf");
        boolean dirExists = vendorDir.isDirectory();
        boolean confExists = vendorConf.isFile();

        // A vendor.conf without a vendor folder is renamed with a timestamp so that init can write
        // a fresh one; pathsToRenamedFiles keeps the mapping under the key "vendor.conf".
        if (!dirExists && confExists) {
            // rename vendor.conf
            String fileName = TimeUtils.getFileNameWithTimeStamp("vendor", ".conf");
            boolean renameSuccessful = vendorConf.renameTo(new File(directory + fileSeparator + fileName));
            if (renameSuccessful) {
                pathsToRenamedFiles.put(vendorConf.getName(), new File(vendorConf.getParent() + fileSeparator + fileName));
                logger.warn("Vendor folder doesn't exist, file: {} will be renamed to {}",
                        vendorConf.getPath(), fileName);
            }
            // Cleared whether or not the rename worked, so the next branch runs init either way; a
            // failed rename just records no mapping.
            confExists = false;
        }

        // allowDeleteNewFile is set before the command runs, so it is true even when init fails.
        if (!dirExists) {
            // run 'vndr init' to create both vendor.conf and vendor, newly created files may be deleted
            allowDeleteNewFile = true;
            String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.VNDR.getType(), "init");
            commandStatus = cli.runCmdWithoutOutput(directory, commandArgs);
        } else if (confExists) {
            // vendor.conf and vendor exists. no work to do
            commandStatus = true;
            logger.debug("GoDependencyManager VNDR - preStepInit - vendor.conf and vendor exists, init command skipped");
        }

        logger.debug("GoDependencyManager VNDR - preStepInit - END - {}", commandStatus);
        // When the vendor folder exists but vendor.conf does not, neither branch runs and false is
        // returned without running any command.
        return commandStatus;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager VNDR - preStepPostInit - START - {}", directory);
        // Runs the vndr executable with no subcommand in the folder, after preStepInit has created
        // vendor.conf.
        String[] commandArgs = {GoDependencyManagerType.VNDR.getType()};
        boolean commandStatus = cli.runCmdWithoutOutput(directory, commandArgs);
        logger.debug("GoDependencyManager VNDR - preStepPostInit - END - {}", commandStatus);
        return commandStatus;
    }

    @Override
    public File getDependenciesFile(String directory) {
        logger.debug("GoDependencyManager VNDR - getDependenciesFile - START - {}", directory);
        File conf = new File(directory + fileSeparator + "vendor.conf");
        // Returns null for a missing file or a folder, so callers must check before parsing.
        if (!conf.isFile()) {
            conf = null;
        }
        logger.debug("GoDependencyManager VNDR - getDependenciesFile - END - status: {}", conf != null);
        return conf;
    }

    @Override
    public List<DependencyInfo> parse(File file) {
        logger.debug("GoDependencyManager VNDR - parse - start - {}",
                file != null ? file.getPath() : null);
        List<DependencyInfo> dependencyInfoList = null;
        try {
            dependencyInfoList = parseVendorConf(file);
        } catch (IOException e) {
            logger.warn("GoDependencyManager VNDR - parse - error parsing file", e);
            dependencyInfoList = new ArrayList<>();
        }
        logger.debug("GoDependencyManager VNDR - parse - END - dependency result size: {}",
                dependencyInfoList.size());
        return dependencyInfoList;
    }

    @Override
    public String getInitErrorMessage() {
        return "Can't run 'vndr init' command, output might be outdated. Run the command manually.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "";
    }

    @Override
    public String getFileErrorMessage() {
        // The command name in the message comes from getDependencyManager, so it always reads as
        // vndr here.
        return "Cannot find " +
                "vendor.conf" + " file. \'" + getDependencyManager().getType() + "\' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    /**
     * Files created during the VNDR flow are never deleted.
     */
    @Override
    protected boolean deleteNewlyCreatedFiles() {
        return false;
    }

    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return GoDependencyManagerType.VNDR;
    }

    @Override
    protected String[] getManifestFileArr() {
        return new String[]{"vendor.conf"};
    }

    /**
     * Recommendation stuff
     */
    @Override
    public Collection<String> getRecommendationIncludes() {
        // A fresh empty list on each call, so callers can change it without affecting later calls.
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String filePath : filesSet) {
            // The suffix includes the separator, so "myvendor.conf" does not trigger this even
            // though getBomPattern matches it.
            if (filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "vendor.conf") &&
                    !isExcludedTargetFolder(filePath)) {
                // putIfAbsent keeps values that are already set; the loop stops at the first match
                // since one file is enough.
                params.putIfAbsent("go.resolveDependencies", true);
                params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.VNDR.getType());
                logger.info("{} file/folder detected", "vendor.conf",
                        "go.dependencyManager", GoDependencyManagerType.VNDR.getType());
                break;
            }
        }
    }

    @Override
    public String[] getValidateCommandParams() {
        // Validation checks the go toolchain by running "go version", not vndr.
        return new String[]{"go","version"};
    }

    @Override
    public boolean isEuaSupported() {
        // EUA is off for vndr, and the EUA methods below return matching empty, false or null
        // values.
        return false;
    }

    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>();
    }

    @Override
    public boolean checkEuaPreConditionFailures() {
        return false;  // no pre-condition failures
    }

    @Override
    public ViaLanguage euaLanguage() {
        return null;
    }
}
