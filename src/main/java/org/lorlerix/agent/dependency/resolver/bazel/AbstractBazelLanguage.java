package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * One language's part of a Bazel workspace: it turns the rules of the kinds in 'rules' into
 * dependencies, and matches them to the files fetched under the workspace's external folder.
 */
public abstract class AbstractBazelLanguage {

    private static final Logger logger = LoggerFactory.getLogger(AbstractBazelLanguage.class);

    /**
     * The rule kinds this language reads, e.g. maven_jar.
     */
    protected List<String> rules = new LinkedList<>();

    /**
     * The dependencies of one rule of this language's kinds; null when there are none.
     */
    public abstract List<DependencyInfo> parseBlock(RuleBlock block, String workspaceFile);

    /**
     * Runs once the rules of a workspace are parsed, over all their dependencies.
     */
    public abstract void dependencyResolutionPostParsing(String workspaceFile, List<DependencyInfo> dependencies,
                                                         String externalDependenciesPath);

    public abstract List<String> getExcludes();

    public abstract String getResolverName();

    /**
     * Gives the dependencies the checksums and paths of their files among binaryFiles.
     */
    public abstract void fetchSha1FromBinary(String[] binaryFiles, List<DependencyInfo> dependencies);

    /**
     * Ant-style patterns of the files of the dependencies under the external folder.
     */
    public abstract List<String> getIncludes(List<DependencyInfo> dependencies);

    /**
     * The dependencies of the workspace's rules of this language's kinds, after the post-parsing
     * step. A rule that can't be parsed is reported and left out; the other rules still resolve.
     */
    public List<DependencyInfo> parseAndResolveDependencies(String workspaceFile, List<RuleBlock> blocks, String externalDependenciesPath) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (RuleBlock block : blocks) {
            if (!rules.contains(block.getBlockName())) {
                continue;
            }
            String name = StringUtils.strip(blockInfoToMap(block, new String[] {"name"}).get("name"), "\",");
            try {
                List<DependencyInfo> blockDependencies = parseBlock(block, workspaceFile);
                if (blockDependencies != null) {
                    dependencies.addAll(blockDependencies);
                }
            } catch (RuntimeException e) {
                logger.warn("Failed to resolve the {} rule {} of {}: {}", block.getBlockName(), name, workspaceFile, e.toString());
                logger.debug("", e);
            }
        }
        dependencyResolutionPostParsing(workspaceFile, dependencies, externalDependenciesPath);
        return dependencies;
    }

    /**
     * The raw text after the '=' of the block's attributes named in keys, e.g. "x", for
     * name = "x", (quotes and the trailing comma kept). Attributes the block lacks are absent.
     */
    protected Map<String, String> blockInfoToMap(RuleBlock block, String[] keys) {
        List<String> wanted = Arrays.asList(keys);
        Map<String, String> values = new HashMap<>();
        for (String line : block.getBlockInfo()) {
            int equals = line.indexOf('=');
            if (equals > 0 && wanted.contains(line.substring(0, equals).trim())) {
                values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        return values;
    }
}
