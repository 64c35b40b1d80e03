/*
 * Resolves Go dependencies by reading go.mod require lines or vendor/modules.txt module headers
 * and turning each entry into a GO DependencyInfo with a version or commit. getDependenciesFile
 * prefers vendor/modules.txt over go.mod, and parse picks the parser from the file name.
 * collectDependencies is a separate path: it may copy the project out of GOPATH, run 'vgo mod
 * init' and 'vgo build', and then parse go.mod. preStepInit and preStepPostInit run the same vgo
 * commands for the pre-step flow, and preStepPostInit adds 'vgo mod vendor'. A version that
 * matches the pseudo-version pattern is stored as a commit, and any other version is stored as is.
 * isGoVersionValid parses 'go version' output and is shared with the modules subclass and the
 * recommendation handler.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.GoDependencyManagerType;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The "vgo" dependency manager, resolving dependencies from go.mod and vendor/modules.txt.
 */
@EnableRecommendation(prefix = "go")
public class GoDependencyManagerVGO extends GoDependencyManagerAbstract {

    /* --- Private members --- */
    protected static final String PSEUDO_VERSION_REGEX = "v\\d+\\.\\d+\\.\\d+-([\\w.]*\\.)?\\d{14}-\\w{12}";
    private static final String GO_REPLACE_DIRECTIVE = "=>";
    private static final String GO_REPLACE = "replace";
    private final String DOUBLE_SLASH = "//";
    /**
     * modules.txt marker line that carries no module name or version and is skipped.
     */
    private static final String GO_EXPLICIT = "## explicit";

    protected final Logger logger =  LoggerFactory.getLogger(GoDependencyManagerVGO.class);

    /* --- constructors --- */
    public GoDependencyManagerVGO(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime, boolean goDetailedHierarchyTree) {
        super(ignoreSourceFiles, collectDependenciesAtRuntime, goDetailedHierarchyTree);
    }

    public GoDependencyManagerVGO() {}

    /* --- overridden methods --- */

    @Override
    public String[] getBomPattern() {
        return new String[] {"**/*go.mod"};
    }

    /**
     * Collects the go.mod file information.<br/>
     * If param 'collectDependenciesAtRuntime' is true:<br/>
     * run 'vgo mod init' if go.mod doesn't exist<br/>
     * run 'vgo build'<br/>
     * collect the dependencies information according to the go.mod file<br/>
     * @param rootDirectory project folder
     * @return a list of collected dependencies information
     * @throws Exception in case of an error
     */
    @Override
    public List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception {
        logger.debug("collecting dependencies using 'Vgo'");
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        allowDeleteNewFile = false;
        // Expected location of go.mod directly under the project root.
        File goModFile = new File(rootDirectory + fileSeparator + "go.mod");
        boolean deleteTempFolder = false;

        String goPath = GoUtils.getEnvVariableGoPath();
        // When GOPATH is set and the root path does not contain it, the project is worked on in a
        // temporary copy, and go.mod is looked up there instead.
        if (StringUtils.isNotEmpty(goPath) && !rootDirectory.contains(goPath)) {
            rootDirectory = copyToTempFolder(rootDirectory).getPath();
            goModFile = new File(rootDirectory + fileSeparator + "go.mod");
            deleteTempFolder = true;
        }

        // Only when runtime collection is enabled are the vgo commands run; otherwise go.mod must
        // already exist.
        if (collectDependenciesAtRuntime) {
            if (!goModFile.isFile()) {
                allowDeleteNewFile = true;
                // Runs only when go.mod is missing. A failure is logged and passed to the
                // fail-level handler, but processing continues.
                String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "mod", "init");
                boolean commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
                if (!commandStatus) {
                    logger.warn("There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.");
                    failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep", isImpactAnalysisEnabled);

                }
            }

            // The build runs whether or not go.mod existed beforehand. A failure still lets the
            // code go on and parse go.mod as it stands.
            String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "build");
            boolean commandStatus = cli.runCmdWithoutOutput(rootDirectory, commandArgs);
            if (!commandStatus) {
                logger.warn("There was an error in running 'vgo build' command, please fix your code/imports for maximum results. The UA will try to parse the 'go.mod' file as-is.");
                failErrorLevelHandler.handleFailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger, "preStep", isImpactAnalysisEnabled);
            }
        }

        try {
            // A missing go.mod at this point, for example when runtime collection is off, aborts the
            // whole collection with an exception.
            if(!goModFile.isFile()) {
                throw new Exception("Cannot find go.mod file.  Make sure " +
                        "'go.collectDependenciesAtRuntime' is set to true or create an empty go.mod file and run the 'vgo build' command.");
            }

            // collect data from go.mod
            dependencyInfos.addAll(parseGoMod(goModFile));
        } finally {
            // The temporary copy is removed once go.mod has been parsed from it, or has failed to.
            if (deleteTempFolder) {
                FileUtils.deleteDirectory(new File(rootDirectory));
            }
        }

        return dependencyInfos;
    }

    /**
     * Collects the dependencies listed in the 'require' lines of a go.mod file.
     * Every multiline require block is read (Go 1.17+ keeps the indirect ones in a second block).
     * @param goModFile the go.mod file
     * @return list of dependencies
     */
    public List<DependencyInfo> parseGoMod(File goModFile) throws FileNotFoundException {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        String currLine;
        boolean insideRequire = false;

        try (FileReader fileReader = new FileReader(goModFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            while ((currLine = bufferedReader.readLine()) != null) {
                try {
                    // single line
                    if (currLine.startsWith("require")) {
                        // "require (" opens a block, and the opening line itself yields no
                        // dependency.
                        if (currLine.trim().endsWith(Character.toString('('))) {
                            insideRequire = true;
                            continue;
                        } else {
                            // A one-line require is split on single spaces: "require
                            // github.com/a/b v1.2.3" gives name at index 1 and version at index 2.
                            String[] requiresLine = currLine.split(" ");
                            dependencyInfos.add(createDependencyInfo(requiresLine[1], requiresLine[2]));
                        }
                    }
                    // if in multiline block
                    if (insideRequire && !currLine.trim().equals("") && !currLine.trim().startsWith("//")) {
                        // A line ending in ')' closes the block; later require blocks are read too.
                        if (currLine.trim().endsWith(Character.toString(')'))) {
                            insideRequire = false;
                            continue;
                        }
                        // Tabs are removed so that a line like "\tgithub.com/a/b v1.2.3 //
                        // indirect" splits into name and version at indexes 0 and 1; the trailing
                        // comment tokens are ignored.
                        currLine = currLine.replaceAll("\t", "");
                        String[] spaceSplit = currLine.split(" ");
                        dependencyInfos.add(createDependencyInfo(spaceSplit[0], spaceSplit[1]));
                    }
                }catch(IndexOutOfBoundsException e){
                    // A line with too few tokens is logged and skipped, and reading continues with
                    // the next line.
                    logger.warn("IndexOutOfBound Exception: row: {} , {}", currLine, e.getMessage());
                }
            }
        } catch (FileNotFoundException e){
            // A missing file is passed to the caller, while read errors are only logged and return
            // whatever was parsed so far.
            throw e;
        } catch(IOException io){
            logger.warn("IOException: {}", io.getMessage());
            logger.debug("",io);
        }
        return dependencyInfos;
    }

    /**
     * helping method to create dependencyInfo dto from line
     * @param name dependency name
     * @param version dependency version
     * @return created dependencyInfo
     */
    private DependencyInfo createDependencyInfo(String name, String version){
        DependencyInfo dependencyInfo = new DependencyInfo();
        // The group id comes from the inherited getGroupId, and the full module path is used as
        // artifact id.
        dependencyInfo.setGroupId(getGroupId(name));
        dependencyInfo.setArtifactId(name);
        setVersionOrCommit(dependencyInfo, version);
        dependencyInfo.setDependencyType(DependencyType.GO);
        setSha1(dependencyInfo);
        return dependencyInfo;
    }

    /**
     * Collects the vendor/modules.txt information.
     * @param modulesFile modules.txt file
     * @return a list of collected dependencies
     */
    public List<DependencyInfo> parseModulesTxt(File modulesFile) throws FileNotFoundException {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        String currLine;
        String name = null;
        String version = null;
        String commitId = null;

        try (FileReader fileReader = new FileReader(modulesFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            while ((currLine = bufferedReader.readLine()) != null) {
                if (currLine.startsWith("#")) {  //Line name starts with # -we take the version
                    // Header lines without a space carry no module data and are skipped.
                    if (currLine.startsWith(GO_EXPLICIT) || !currLine.contains(" ")) {
                        continue;
                    }

                    // A header such as "# github.com/a/b v1.2.3" splits into "#", name and
                    // version; fewer than three tokens is skipped.
                    String[] dependencyDetails = currLine.split(" ");
                    // "# path => folder" restates a replacement listed above and names no version.
                    if (dependencyDetails.length < 3 || dependencyDetails[2].equals(GO_REPLACE_DIRECTIVE)){
                        continue;
                    }
                    // is replace in line?
                    if (dependencyDetails.length > 5 && dependencyDetails[3].equals(GO_REPLACE_DIRECTIVE)){
                        // For "# old v1.0.0 => new v1.1.0" the split has six tokens, and the
                        // replacement's name and version take the place of the original ones.
                        dependencyDetails[1] = dependencyDetails[4];
                        dependencyDetails[2] = dependencyDetails[5];
                    }
                    name = dependencyDetails[1];
                    Matcher matcher = Pattern.compile(PSEUDO_VERSION_REGEX).matcher(dependencyDetails[2]);
                    // A pseudo-version such as "v0.0.0-12345678901234-abcdef123456" matches the
                    // pattern, and the text after the last '-' ("abcdef123456") becomes the commit
                    // with no version.
                    if (matcher.find()) {
                        commitId = dependencyDetails[2].substring(dependencyDetails[2].lastIndexOf("-")+1);
                        version = null;
                    } else {
                        version = dependencyDetails[2];
                        commitId = null;
                    }

                } else {
                    // A package line has no version of its own, so it reuses the version or commit
                    // of the most recent header line.
                    name = currLine;
                }

                // Reached for both header lines and package lines, so the module itself and each
                // of its packages produce an entry.
                DependencyInfo dependencyInfo = new DependencyInfo();
                dependencyInfo.setGroupId(getGroupId(name));
                dependencyInfo.setArtifactId(name);
                if (StringUtils.isNotEmpty(version)){
                    dependencyInfo.setVersion(version);
                }
                if (StringUtils.isNotEmpty(commitId)){
                    dependencyInfo.setCommit(commitId);
                }
                dependencyInfo.setDependencyType(DependencyType.GO);
                setSha1(dependencyInfo);
                // Duplicates, as judged by DependencyInfo.equals, are added only once.
                if (!dependencyInfos.contains(dependencyInfo)){
                    dependencyInfos.add(dependencyInfo);
                }

            }
        } catch (FileNotFoundException e){
            throw e;
        } catch (IOException io) {
            logger.warn("IOException: {}", io.getMessage());
            logger.debug("", io);
        } catch (Exception e) {
            // Any other failure ends parsing but still returns the entries collected so far.
            logger.warn("Exception: {}", e.getMessage());
            logger.debug("", e);
        }
        return dependencyInfos;
    }

    /**
     * set version or commit number for dependency
     * @param dependencyInfo dto
     * @param input version (or pseudo-version containing a commit)
     */
    private void setVersionOrCommit(DependencyInfo dependencyInfo, String input) {
        // Same pseudo-version rule as in parseModulesTxt: on a match only the commit (text after
        // the last '-') is set; otherwise only the version is set.
        Matcher matcher = Pattern.compile(PSEUDO_VERSION_REGEX).matcher(input);
        if (matcher.find()) {
            dependencyInfo.setCommit(input.substring(input.lastIndexOf("-")+1));
        } else {
            dependencyInfo.setVersion(input);
        }
    }

    /**
     * Check go version, go modules dependency manager is available only starting from version 1.11
     *
     * @return true if go version is 1.11 or above
     */
    protected boolean isGoVersionValid(){
        Cli cli = new Cli();
        // Runs in the current working directory with a new Cli rather than the inherited one;
        // exactly one output line is expected.
        List<String> lines = cli.runCmd(".",   new String[]{"go", "version"});
        if(lines == null || lines.size() != 1){
            logger.debug("failed extracting go version");
            return false;
        } else {
            try {
                // For "go version go1.12.5 linux/amd64" the third token is "go1.12.5", and
                // dropping the first two characters leaves "1.12.5".
                String goVersion = lines.get(0).split(" ")[2].substring(2);
                if(!goVersion.contains(".")){
                    logger.warn("failed extracting go version out of {}" ,goVersion);
                    return false;
                }
                String version[] = goVersion.split("\\.");
                // Accepts any major version above 1, or a minor version of 11 or more: "1.12.5"
                // gives 1 and 12, which passes, while "1.10" gives 1 and 10, which fails.
                if(Integer.parseInt(version[0])  > 1 || (Integer.parseInt(version[0]) <= 1 && Integer.parseInt(version[1]) >= 11)){
                    return true;
                }
                logger.warn("found Go version {}; scanning without dependency manager is supported from Go version 1.11 and above", goVersion);
                return false;
            }catch (IndexOutOfBoundsException | NumberFormatException e){
                // Output with too few tokens or non-numeric parts counts as an invalid version
                // rather than an error.
                logger.warn("failed extracting go version out of {}" ,lines.get(0));
                return false;
            }

        }
    }

    /* --- overridden methods --- */

    @Override
    public boolean isImprovedResolving() {
        return true;
    }

    @Override
    public boolean preStepInit(String directory) {
        logger.debug("GoDependencyManager VGO -  preStepInit() - Start - Directory {}", directory);
        allowDeleteNewFile = false;
        File dependenciesFile = getDependenciesFile(directory);
        boolean statusInit = true;
        // go.mod or vendor/modules.txt already present means init is skipped and the step
        // succeeds.
        if (dependenciesFile == null) {
            // Run vgo mod init
            allowDeleteNewFile = true;
            String[] commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "mod", "init");
            statusInit = cli.runCmdWithoutOutput(directory, commandArgs);
        }
        logger.debug("GoDependencyManager VGO -  preStepInit() - EndEnd - Status {}", statusInit);
        return statusInit;
    }

    @Override
    public boolean preStepPostInit(String directory) {
        logger.debug("GoDependencyManager VGO -  preStepPostInit() - Start - Directory {}", directory);
        String[] commandArgs;

        // run build
        commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "build");
        // The build result is kept, but vendoring runs regardless of it.
        boolean buildStatus = cli.runCmdWithoutOutput(directory, commandArgs);

        // run vendor
        commandArgs = cli.getCommandParams(GoDependencyManagerType.VGO.getType(), "mod", "vendor");
        // Vendoring writes vendor/modules.txt, which getDependenciesFile then prefers over go.mod.
        boolean vendorStatus = cli.runCmdWithoutOutput(directory, commandArgs);


        boolean commandStatus = buildStatus && vendorStatus;
        logger.debug("GoDependencyManager VGO -  preStepPostInit() - End - Status {}", commandStatus);
        return commandStatus;
    }

    @Override
    public File getDependenciesFile(String directory) {
        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - START - {}", directory);

        // check if vendor\modules.txt exists
        File modulesFile = new File(directory + fileSeparator + "vendor" + fileSeparator + "modules.txt");
        // Lookup order: vendor/modules.txt first, then go.mod, otherwise null.
        if (!modulesFile.isFile()) {
            // check if go.mod exists
            File goModFile = new File(directory + fileSeparator + "go.mod");
            if (!goModFile.isFile()) {
                goModFile = null;
            }
            modulesFile = goModFile;
        }

        logger.debug("GoDependencyManager Modules/VGO - getDependenciesFile - END - status: {}", modulesFile != null);
        return modulesFile;
    }

    @Override
    public List<DependencyInfo> parse(File file) throws FileNotFoundException {
        List<DependencyInfo> dependencyInfos;
        logger.debug("GoDependencyManager Modules/VGO -  parse() - Start");
        // parse vendor\modules.txt, otherwise treat the file as go.mod
        if (file.getName().equals("modules.txt")) {
            // Any file not named modules.txt is parsed as go.mod.
            dependencyInfos = parseModulesTxt(file);
        } else {
            dependencyInfos = parseGoMod(file);
        }
        logger.debug("GoDependencyManager Modules/VGO - parse() - End, found: {} dependencies", dependencyInfos.size());
        return dependencyInfos;
    }

    @Override
    public String getInitErrorMessage() {
        return "There was an error in running 'vgo mod init' command, go.mod has not been created, prestep failed.";
    }

    @Override
    public String getPostInitErrorMessage() {
        return "There was an error in running 'vgo build' command, please fix your code/imports for maximum results.";
    }

    @Override
    public String getFileErrorMessage() {
        return  "Cannot find go.mod file. '" + getDependencyManager().getType() + "' package manager initialize command failed. The UA was unable to extract any dependencies.";
    }

    @Override
    protected boolean deleteNewlyCreatedFiles(){
        // Files created by the init step are never deleted by this manager.
        return false;
    }


    @Override
    protected GoDependencyManagerType getDependencyManager() {
        return GoDependencyManagerType.VGO;
    }

    @Override
    protected String[] getManifestFileArr() {
        // The only manifest file name this manager reports.
        return new String[]{ "go.mod" };
    }
    @Override
    public Collection<String> getRecommendationIncludes() {
        // No extra include patterns are recommended.
        return new LinkedList<>();
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        String goPath = GoUtils.getEnvVariableGoPath();
        // Only the first path ending in go.mod or vendor/modules.txt is considered, and the method
        // returns after it.
        for (String filePath : filesSet){
            if(filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR+"go.mod") || filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR+ "vendor" + OsUtils.SYS_FILE_SEPARATOR +"modules.txt")) {
                // A file under GOPATH suggests vgo; otherwise modules are suggested only when the
                // Go version is at least 1.11. putIfAbsent keeps any value already present in
                // params.
                if (goPath != null && filePath.startsWith(goPath)){
                    params.putIfAbsent("go.resolveDependencies", true);
                    params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.VGO.getType());
                    logger.info("{} file/folder detected", "go.mod or modules.txt");
                } else if(isGoVersionValid()){
                    params.putIfAbsent("go.resolveDependencies", true);
                    params.putIfAbsent("go.dependencyManager", GoDependencyManagerType.MODULES.getType());
                    logger.info("{} file/folder detected", "go.mod or modules.txt");
                }
                // Returns even when neither branch added a recommendation, so later matching files
                // are not checked.
                return;
            }
        }
    }

    @Override
    public String[] getValidateCommandParams() {
        // Command used to check that the go tool is installed.
        return new String[]{"go","version"};
    }

    @Override
    public boolean isEuaSupported() {
        // This manager does not support EUA, so the methods below return empty or neutral values.
        return false;
    }

    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>();
    }

    @Override
    public boolean checkEuaPreConditionFailures() {
        return false;
    }

    @Override
    public ViaLanguage euaLanguage() {
        return null;
    }
}
