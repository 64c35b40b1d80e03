package org.lorlerix.agent.dependency.resolver.haskell.collector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.logger.LoggerFactory;
import org.slf4j.Logger;

/**
 * Collects a sandbox project's packages (cabal 1.x and 2.x): the pre-step creates the sandbox and
 * installs the dependencies into it, "cabal list --installed" gives the installed packages, and
 * ghc-pkg's dot graph (of GHC's databases and of the sandbox) gives what each one depends on.
 */
public class DependencyCollectorCabalV1 extends AbstractCabalDependencyCollector {

    private static final Logger logger = LoggerFactory.getLogger(DependencyCollectorCabalV1.class);

    private static final Pattern DOT_EDGE = Pattern.compile("^\\s*\"([^\"]+)\"\\s*->\\s*\"([^\"]+)\"");
    private static final Pattern LIST_LINE = Pattern.compile("^(\\S+)\\s+(\\d+(?:\\.\\d+)*)\\s*$");

    private Map<String, List<String>> globalDotHierarchy = new HashMap<>();

    public DependencyCollectorCabalV1(boolean followSymlinks) {
        super(followSymlinks);
    }

    @Override
    protected String[][] getPreStepCommands() {
        return new String[][] {{"cabal", "sandbox", "init"}, {"cabal", "install", "--only-dependencies"}};
    }

    /**
     * Reads the dot graph of the packages outside any sandbox ("ghc-pkg dot"), which every
     * sandbox's graph adds to.
     */
    public void initGlobalDotHierarchyTree(String projectFolder) {
        List<String> lines = cli.runCmd(projectFolder, cli.getCommandParams("ghc-pkg", "dot"));
        if (cli.isErrorInProcess()) {
            logger.warn("DependencyCollectorCabalV1 - ghc-pkg dot failed in {}: {}", projectFolder, cli.getErrorLines());
            globalDotHierarchy = new HashMap<>();
        } else {
            globalDotHierarchy = parseDot(lines);
        }
    }

    /**
     * The packages installed in the sandbox's view ("name version" lines of
     * "cabal list --installed --simple-output"); null when the command fails.
     */
    public List<DependencyInfo> runAndParseCabalList(String cabalFile, String cabalFileDirectory) {
        List<String> lines = cli.runCmd(cabalFileDirectory, cli.getCommandParams("cabal", "list", "--installed", "--simple-output"));
        if (cli.isErrorInProcess()) {
            logger.error("DependencyCollectorCabalV1 - cabal list failed for {}: {}", cabalFile, cli.getErrorLines());
            return null;
        }
        List<DependencyInfo> dependencies = new ArrayList<>();
        for (String line : lines) {
            Matcher matcher = LIST_LINE.matcher(line);
            if (matcher.matches()) {
                dependencies.add(createDependencyInfo(matcher.group(1), matcher.group(2), cabalFile));
            }
        }
        return dependencies;
    }

    /**
     * The sandbox's dot graph ("cabal sandbox hc-pkg dot") over the global one: "name-version"
     * to the "name-version"s it depends on; null when the command fails.
     */
    public Map<String, List<String>> runAndParseGhcPkgDot(String cabalFile, String cabalFileDirectory) {
        List<String> lines = cli.runCmd(cabalFileDirectory, cli.getCommandParams("cabal", "sandbox", "hc-pkg", "dot"));
        if (cli.isErrorInProcess()) {
            logger.error("DependencyCollectorCabalV1 - cabal sandbox hc-pkg dot failed for {}: {}", cabalFile, cli.getErrorLines());
            return null;
        }
        Map<String, List<String>> hierarchy = new HashMap<>(globalDotHierarchy);
        hierarchy.putAll(parseDot(lines));
        return hierarchy;
    }

    /**
     * The edges ("a" -> "b") of a dot graph, by their source.
     */
    static Map<String, List<String>> parseDot(List<String> lines) {
        Map<String, List<String>> edges = new HashMap<>();
        for (String line : lines) {
            Matcher matcher = DOT_EDGE.matcher(line);
            if (matcher.find()) {
                List<String> children = edges.computeIfAbsent(matcher.group(1), key -> new ArrayList<>());
                if (!children.contains(matcher.group(2))) {
                    children.add(matcher.group(2));
                }
            }
        }
        return edges;
    }
}
