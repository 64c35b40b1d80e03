/*
 * Runs a Bazel query in each workspace file's folder, turns the printed rule blocks into RuleBlock
 * lists, and then resolves dependencies from them. resolveBlocks passes each file's blocks to
 * every registered language parser, collects their dependencies and file include and exclude
 * patterns, and scans Bazel's external folder with those patterns so each parser can attach SHA-1
 * values from the binaries it finds. Callers run parseWorkspaceFilesIntoBlocks first and pass its
 * map to resolveBlocks.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

public class BazelWorkspaceParser {

    /**
     * Log output goes to BazelDependencyResolver's logger category, not this class's.
     */
    private static final Logger logger = LoggerFactory.getLogger(BazelDependencyResolver.class);

    /**
     * List order sets the order in which parsers run, in which their dependencies are appended,
     * and in which they read SHA-1 values.
     */
    private List<AbstractBazelLanguage> bazelLanguages = new LinkedList<>();

    /**
     * Registers the Maven parser before the Go parser.
     */
    public BazelWorkspaceParser(Map<String, Object> mapOfParams) {
        bazelLanguages.add(new BazelMavenParser());
        bazelLanguages.add(new BazelGoParser());
    }

    /**
     * Workspace files whose query produced no blocks are left out of the map, so resolveBlocks
     * never processes them.
     */
    public Map<String, List<RuleBlock>> parseWorkspaceFilesIntoBlocks(Set<String> workspaceFiles) {
        logger.debug("BazelWorkspaceParser - parseWorkspaceFilesIntoBlocks - Start");
        Map<String, List<RuleBlock>> workspaceBlocksAllFiles = new HashMap<>();
        workspaceFiles.forEach(workspaceFile -> {
            List<RuleBlock> ruleBlocks = parseWorkspaceFile(workspaceFile);
            if (!ruleBlocks.isEmpty()) {
                workspaceBlocksAllFiles.put(workspaceFile, ruleBlocks);
            }
        });
        logger.debug("BazelWorkspaceParser - parseWorkspaceFilesIntoBlocks - End");
        return workspaceBlocksAllFiles;
    }

    public List<RuleBlock> parseWorkspaceFile(String workspaceFile) {
        logger.debug("BazelWorkspaceParser - parseWorkspaceFile - Start");
        Cli cli = new Cli();
        // The query prints every external repository rule in BUILD syntax, without implicit
        // dependencies.
        String[] commandsToRun = cli.getCommandParams("bazel", "query", "//external:all", "--noimplicit_deps", "--output", "build");
        // The path must include a parent directory, because a bare file name has a null parent and
        // this call then fails.
        String workspaceFolder = Paths.get(workspaceFile).getParent().toString();
        List<String> lines = cli.runCmd(workspaceFolder, commandsToRun);
        List<RuleBlock> ruleBlocks = BazelUtils.bazelRuleBlocksParser(lines);
        logger.debug("BazelWorkspaceParser - parseWorkspaceFile - End");
        return ruleBlocks;
    }

    /**
     * A failure in one workspace is logged and that file is left out of the result, while the
     * other files still resolve.
     */
    public Map<String, List<DependencyInfo>> resolveBlocks(Map<String, List<RuleBlock>> workspaceFileBlocksMap) {
        logger.debug("BazelWorkspaceParser - resolveBlocks - Start");
        Map<String, List<DependencyInfo>> workspaceDependencies = new HashMap<>();
        workspaceFileBlocksMap.forEach((workspaceFile, workspaceBlocks) -> {
            try {
                List<String> includes = new LinkedList<>();
                List<String> excludes = new LinkedList<>();
                // Looked up before the parsers run, because each parser and the binary scan need
                // it.
                String externalDependenciesPath = this.getExternalPathOfBazel(workspaceFile);

                List<DependencyInfo> dependencyInfos = new LinkedList<>();
                for (AbstractBazelLanguage bazelLanguage : bazelLanguages) {
                    logger.info("trying to resolve Bazel dependencies of {} ", bazelLanguage.getResolverName());
                    List<DependencyInfo> languageDependencies = bazelLanguage.parseAndResolveDependencies(workspaceFile, workspaceBlocks, externalDependenciesPath);
                    // Include patterns come from this language's own dependencies, so the scan
                    // targets what was actually declared.
                    includes.addAll(bazelLanguage.getIncludes(languageDependencies));
                    excludes.addAll(bazelLanguage.getExcludes());
                    dependencyInfos.addAll(languageDependencies);
                }

                // One scan uses the combined patterns of all languages.
                this.fetchBinaryFiles(includes, excludes, externalDependenciesPath, dependencyInfos);
                workspaceDependencies.put(workspaceFile, dependencyInfos);
            } catch (Exception e) {
                logger.error("exception on workspace {} :", workspaceFile, e);
            }
        });
        logger.debug("BazelWorkspaceParser - resolveBlocks - End");
        return workspaceDependencies;
    }

    private void fetchBinaryFiles(List<String> includes, List<String> excludes, String externalDependenciesPath, List<DependencyInfo> dependencyInfos) {
        logger.debug("BazelWorkspaceParser - fetchBinaryFiles - Start");
        // A blank path means output_base was not found, so the scan is skipped and no SHA-1 values
        // are read from binaries.
        if (StringUtils.isNotBlank(externalDependenciesPath)) {
            FilesScanner fs = new FilesScanner();
            logger.debug("all includes: {}", StringUtils.join(includes, " "));
            logger.debug("all excludes: {}", StringUtils.join(excludes, " "));
            logger.debug("folders to search {}", externalDependenciesPath);
            // getting absolute path of binary files
            String[] binaryFiles = fs.getDirectoryContentByFileWalker(externalDependenciesPath, includes.toArray(new String[0]), excludes.toArray(new String[0]), !OsUtils.isWindows(), false, false, false);
            for (int i = 0; i < binaryFiles.length; i++) {
                // The scanner returns paths relative to the external folder, so "/base/external"
                // plus "a/b.jar" becomes "/base/external/a/b.jar".
                binaryFiles[i] = Paths.get(externalDependenciesPath, binaryFiles[i]).toString();
            }
            logger.debug("files found  size: {}", binaryFiles.length);
            bazelLanguages.forEach(bazelLanguage -> {
                // Every parser sees all found files and the full dependency list, including other
                // languages' entries.
                bazelLanguage.fetchSha1FromBinary(binaryFiles, dependencyInfos);
            });
        }
        logger.debug("BazelWorkspaceParser - fetchBinaryFiles - End");
    }

    private String getExternalPathOfBazel(String workspaceFile) {
        logger.debug("BazelWorkspaceParser - getExternalPathOfBazel - Start");
        Cli cli = new Cli();
        String externalPath = "";
        String[] commandsToRun = cli.getCommandParams("bazel", "info", "output_base");
        String workspaceFolder = Paths.get(workspaceFile).getParent().toString();
        List<String> lines = cli.runCmd(workspaceFolder, commandsToRun);
        // The last printed line that exists on disk wins, and "/base" gives "/base/external". If
        // no line exists, the result stays an empty string.
        for (String line : lines) {
            if(Paths.get(line).toFile().exists())
                externalPath = Paths.get(line, "external").toString();
        }
        logger.debug("BazelWorkspaceParser - getExternalPathOfBazel - End, result {}", externalPath);
        return externalPath;
    }

}
